/*
 * Holds an ordered array of simple setting values, each created from the setting type's first type
 * parameter, or null for an unset list. assign turns a list, collection, array or, for KVP
 * elements, a map into element settings. convert rebuilds the elements as an Object array, fills a
 * caller's array, list or map, or creates one from the requested type, passing type arguments on
 * to each element. serialize writes one line per element and deserialize reads them back, using
 * "_null_" for unset and a single empty line for an empty list.
 */
package com.lanvino.common.controller.settings.types;

import com.lanvino.common.controller.settings.KeyValuePair;
import com.lanvino.common.util.Log;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SettingValue class that represents type list or array of elements
 * specified in SettingType's type parameter.
 * Could be assigned with arrays, lists
 * with base types specified in the type parameter.
 * Could be converted to appropriate type specified
 * during conversion operation.
 *
 */
public class SettingList extends SettingValue {


	/**
	 * Null means unset and is distinct from a zero-length array, which is an empty list.
	 */
	private SimpleSettingValue[] mElements;

	public SettingList(SettingType type) {
		super(type);
		mElements = null;
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void assign(Object val) throws IllegalArgumentException {
		Object[] newValue = null;
		if (val == null) {
			// Assigning null returns the list to the unset state rather than making it empty.
			mElements = null;
		} else {
			if (val instanceof List) {
				newValue = ((List)val).toArray();
			} else if (val instanceof Collection) {
				newValue = ((Collection)val).toArray();
			} else if (val.getClass().isArray()) {
				// Arrays are read through reflection, so primitive arrays such as int[] are boxed
				// element by element.
				newValue = new Object[java.lang.reflect.Array.getLength(val)];
				for (int i = 0; i < newValue.length; i++) {
					newValue[i] = java.lang.reflect.Array.get(val, i);
				}
			} else if (val instanceof Map && mType.getTypeParameters()[0].getBaseId().equals("KVP")) {
                Map<Object, Object> v = (Map<Object, Object>)val;
                Object[] keys = v.keySet().toArray();
                newValue = new Object[keys.length];
                for (int i = 0; i < keys.length; i++) {
                    newValue[i] = new KeyValuePair(keys[i], v.get(keys[i]));
                }
			} else {
				String message = "Can not assign " + val.getClass().getName() + " to the " + getClass().getName() + ".";
				Log.e("SettingList", message);
				throw new IllegalArgumentException(message);
			}
			mElements = new SimpleSettingValue[newValue.length];
			for (int i = 0; i < newValue.length; i++) {
				// Every element is a fresh instance of the element type, which converts the raw
				// value through its own assign.
				mElements[i] = (SimpleSettingValue) mType.getTypeParameters()[0].getInstance();
				mElements[i].assign(newValue[i]);
			}

		}
	}

	@Override
	public SettingValue clone() {
		SettingList list = new SettingList(mType);
		if (mElements != null) {
			list.mElements = new SimpleSettingValue[mElements.length];
			for (int i = 0; i < mElements.length; i++) {
				// Elements are cloned one by one, so the copy's element settings are separate
				// objects.
				list.mElements[i] = (SimpleSettingValue) mElements[i].clone();
			}
		}
		return list;
	}

    @SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public Object convert(Object value, Type... args) {
		Object result = null;
		// An unset list converts to null whatever target is requested.
		if (mElements == null) {
			result = null;
		} else if (value == null && (args == null || args.length == 0)){
			result = new Object[mElements.length];
			for (int i = 0; i < mElements.length; i++) {
				((Object[])result)[i] = mElements[i].convert(null);
			}
		} else {
			Class<?> c;
			if (value != null && (value.getClass().isArray())) {
				Type[] params;
				c = value.getClass().getComponentType();
				result = value;
				// A caller's array shorter than the element count is replaced by a new array of
				// the same component type. A longer one is filled from the start and its remaining
				// slots are set to null, so a String[5] given three elements ends with two nulls.
				if (((Object[])result).length < mElements.length) {
					result = java.lang.reflect.Array.newInstance(c, mElements.length);
				}
				if(args == null || args.length == 0) {
					// The component type is put in front of any given arguments so each element
					// converts toward it.
					params = new Type[] {c};
				} else {
					params = new Type[args.length + 1];
					params[0] = c;
					for (int i = 1; i < params.length; i++) {
						params[i] = args[i-1];
					}
				}
				for (int i = 0; i < mElements.length; i++) {
					((Object[])result)[i] = mElements[i].convert(null, params);
				}
				for (int i = mElements.length; i < ((Object[])result).length; i++) {
					((Object[])result)[i] = null;
				}
			} else if(value != null && (value instanceof List)) {
                int i = 0;
				@SuppressWarnings("unchecked")
				List<Object> list = (List<Object>)value;
				result = list;
				// The given list is emptied and refilled, and the type arguments reach each
				// element unchanged.
				list.clear();
				for (i = 0; i < mElements.length; i++) {
					list.add(mElements[i].convert(null, args));
				}
            } else if (value != null && value instanceof Map && mType.getTypeParameters()[0].getBaseId().equals("KVP")) {
                Type[] params;
                int i = 0;
                @SuppressWarnings("unchecked")
                Map<Object, Object> map = (Map<Object, Object>)value;
                result = map;
                map.clear();
                if(args == null || args.length == 0) {
                    // Each KVP element is converted to a KeyValuePair first. A later element with
                    // an equal key overwrites an earlier one in the map.
                    params = new Type[] {KeyValuePair.class};
                } else {
                    params = new Type[args.length + 1];
                    params[0] = KeyValuePair.class;
                    for (i = 1; i < params.length; i++) {
                        params[i] = args[i-1];
                    }
                }
                for (i = 0; i < mElements.length; i++) {
                    KeyValuePair kvp = (KeyValuePair)mElements[i].convert(null, params);
                    map.put(kvp.getKey(), kvp.getValue());
                }
			} else {
				Type[] params;
				int i = 0;
				// The requested class is the raw type of a parameterized first argument, or the
				// first argument itself when it is a class.
				Class<?> target = args[0] instanceof ParameterizedType ? (Class<?>)((ParameterizedType)args[0]).getRawType()
						: args[0] instanceof Class ? (Class<?>)args[0] : null;
				if(args[0] instanceof GenericArrayType) {
					Type componentType = ((GenericArrayType)args[0]).getGenericComponentType();
					c = componentType instanceof ParameterizedType ? (Class<?>)((ParameterizedType)componentType).getRawType()
							: componentType instanceof Class ? (Class<?>)componentType : Object.class;
					params = args.clone();
					params[0] = componentType;
					result = java.lang.reflect.Array.newInstance(c, mElements.length);
					for (i = 0; i < mElements.length; i++) {
						((Object[])result)[i] = mElements[i].convert(null, params);
					}
				} else if(target.isArray()) {
					c = target.getComponentType();
					params = args.clone();
					params[0] = c;
					result = java.lang.reflect.Array.newInstance(c, mElements.length);
					for (i = 0; i < mElements.length; i++) {
						((Object[])result)[i] = mElements[i].convert(null, params);
					}
				} else if(List.class.isAssignableFrom(target)) {
					List<Object> list; 
					if (args[0] instanceof ParameterizedType) {
						// For List<Integer>, Integer replaces the list type as the first argument
						// for each element.
						Type elementType = ((ParameterizedType)args[0]).getActualTypeArguments()[0];
						params = args.clone();
						params[0] = elementType;
						list= new ArrayList<Object>();
						result = list;
						for (i = 0; i < mElements.length; i++) {
							list.add(mElements[i].convert(null, params));
						}
					} else if(args.length > 1) {
						// For a raw List, the arguments after the first give the element
						// conversion. A raw List alone has no element type and throws.
						params = new Type[args.length - 1];
						for (i = 1; i < args.length; i++) {
							params[i - 1] = args[i];
						}
						list= new ArrayList<Object>();
						result = list;
						for (i = 0; i < mElements.length; i++) {
							list.add(mElements[i].convert(null, params));
						}
					} else {
						String message = "Can not convert " + getClass().getName() + " to " + target.getName() + ".";
						Log.e("SettingList", message);
						throw new RuntimeException(message);
					}
				} else if(Map.class.isAssignableFrom(target) && mType.getTypeParameters()[0].getBaseId().equals("KVP")) {
                    params = args.clone();
                    params[0] = KeyValuePair.class;
                    Map map;
                    // A key type whose type id starts with "ENUM" gets an EnumMap keyed by the
                    // class from the key type's tag; other key types get a HashMap.
                    if(mType.getTypeParameters()[0].getTypeParameters()[0].getTypeId().startsWith("ENUM")) {
                        map = new EnumMap((Class<? extends Enum>)mType.getTypeParameters()[0].getTypeParameters()[0].getTag());
                    } else {
                        map = new HashMap();
                    }
                    result = map;
                    for (i = 0; i < mElements.length; i++) {
                        KeyValuePair kvp = (KeyValuePair)mElements[i].convert(null, params);
                        map.put(kvp.getKey(), kvp.getValue());
                    }
                } else {
					String message = "Can not convert " + getClass().getName() + " to " + target.getName() + ".";
					Log.e("SettingList", message);
					throw new RuntimeException(message);
				}
			}
		}
		return result;
	}

	@Override
	public void deserialize(String[] value) {
		int count;
		if (value == null || value.length == 0) {
			Log.e("SettingList", "deserialize(String[] value) - Value can not be null or empty.");
			throw new IllegalArgumentException("Value can not be null or empty");
		}
		count = 0;
        int i = 0;
		for (i = 0; i < value.length; i++) {
			// Null and empty lines are skipped both when counting and when filling. So ["1", "",
			// "2"] gives two elements, and all-empty input gives an empty list.
			if (value[i] != null && !value[i].equals("")) {
				count++;
			}
		}
		mElements = new SimpleSettingValue[count];
		if (count != 0) {
			// The list becomes unset again only when the first line is "_null_" and it is the only
			// non-empty line.
			if (count == 1 && value[0].equals("_null_")) {
				mElements = null;
			} else {
				count = 0;
				for (i = 0; i < value.length; i++) {
					if (value[i] != null && !value[i].equals("")) {
						mElements[count] = (SimpleSettingValue) mType.getTypeParameters()[0].getInstance();
						mElements[count].deserializeSimple(value[i]);
						count++;
					}
				}
			}
		}
	}

	@Override
	public boolean equals(SettingValue obj) {
		boolean result = false;
		if (obj instanceof SettingList) {
			result = mType.equals(((SettingList)obj).getType());
			if (result) {
				// If either side is unset, the two are equal only when both are.
				if(mElements == null || ((SettingList)obj).mElements == null) {
					result = mElements == ((SettingList)obj).mElements;
				} else {
					result = mElements.length == ((SettingList)obj).mElements.length;
					if(result) {
						int i = 0;
						for (i = 0; i < mElements.length; i++) {
							if (mElements[i] == null) {
								result = ((SettingList)obj).mElements[i] == null;
							} else {
								result = mElements[i].equals(((SettingList)obj).mElements[i]);
							}
							if (!result)
								break;
						}
					}
				}
			}
		}
		return result;
	}

	@Override
	public String[] serialize() {
        int i = 0;
		String[] result = null;
		if (mElements == null) {
			result = new String[] {"_null_"};
		} else {
			// An empty list still writes one line, an empty string. deserialize counts it as zero
			// elements and so reads it back as an empty list.
			result = mElements.length == 0 ? new String[] {""} : new String[mElements.length];
			for (i = 0; i < mElements.length; i++) {
				result[i] = mElements[i].serializeSimple();
			}
		}
		return result; 
	}

	@Override
	public String toString() {
		String result = "";
		if (mElements != null && mElements.length != 0) {
			for (SettingValue elem : mElements) {
				result += elem.toString() + ", ";
			}
			// Elements are joined with ", " and the final separator is removed, so three elements
			// print as "1, 2, 3"; unset and empty lists print as an empty string.
			result = result.substring(0, result.length() - 2);
			mElements.toString();
		}
		return result;
	}
}
