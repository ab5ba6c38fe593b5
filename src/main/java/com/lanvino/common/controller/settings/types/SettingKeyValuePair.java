/*
 * Holds a pair of simple setting values whose kinds come from the first and second type parameters
 * of the setting type. assign accepts a KeyValuePair, a collection or an object array and hands
 * its first two elements to the key and value settings, in that order. convert produces a
 * KeyValuePair, an array or a list and passes the target type information on to both halves.
 * serialize writes one line, with key and value joined by a colon after each passes through the
 * separator encoder; deserialize splits that line and feeds each half to deserializeSimple.
 */
package com.lanvino.common.controller.settings.types;

import com.lanvino.common.controller.settings.KeyValuePair;
import com.lanvino.common.util.Log;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Represents setting key-value-pair value.
 * Could be assigned with arrays, lists, KVP instances.
 * First element of assigning instance assigns in the mKey field.
 * Second element of assigning instance assigns to the mValue field;
 * further elements are ignored.
 *
 */
public class SettingKeyValuePair<K, V> extends SimpleSettingValue{

	/**
	 * Created by the constructor from type parameter 0 and replaced only in clone; assign and
	 * deserialize change its contents in place.
	 */
	private SimpleSettingValue mKey;
	private SimpleSettingValue mValue;

	public SettingKeyValuePair(SettingType type) {
		super(type);
		// The setting type must carry at least two type parameters, and each must produce a
		// SimpleSettingValue instance, or this cast fails.
		mKey = (SimpleSettingValue) mType.getTypeParameters()[0].getInstance();
		mValue = (SimpleSettingValue)mType.getTypeParameters()[1].getInstance();
	}

    @SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void assign(Object value) throws IllegalArgumentException {
		Object[] newValue;
		if (value instanceof KeyValuePair) {
			KeyValuePair kvp = (KeyValuePair)value;
			newValue = new Object[2];
			newValue[0] = kvp.getKey();
			newValue[1] = kvp.getValue();
		} else if (value instanceof List) {
            newValue = ((List)value).toArray();
		} else if (value instanceof Collection) {
            newValue = ((Collection)value).toArray();
		} else if (value.getClass().isArray()) {
			// The cast to Object[] means only arrays of reference types are accepted here.
			newValue = (Object[]) value;
		} else {
			String message = "Can not assign " + value.getClass().getName() + " to the " + getClass().getName() + ".";
			Log.e("SettingKeyValuePair", message);
			throw new IllegalArgumentException(message);
		}
		// This check runs before either half is touched, so a one-element input leaves the pair
		// unchanged. Elements beyond the second are only logged.
		if (newValue.length < 2) {
			String message = "Not enough elements to assing to setting key value pair.";
			Log.e("SettingKeyValuePair", message);
			throw new RuntimeException(message);
		}
		mKey.assign(newValue[0]);
		mValue.assign(newValue[1]);
        if (newValue.length > 2) {
            String message = "More than expected elements to assing to setting key value pair.";
            Log.w("SettingKeyValuePair", message);
        }
	}

	@Override
	public SettingValue clone() {
		// The new instance gets fresh halves from the constructor, which are then replaced with
		// clones of this pair's halves rather than references to them.
		SettingKeyValuePair result = new SettingKeyValuePair(mType);
		result.mKey = (SimpleSettingValue)mKey.clone();
		result.mValue = (SimpleSettingValue)mValue.clone();
		return result;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public Object convert(Object value, Type... args) {
		Object result;
		if (value == null && (args == null || args.length == 0)){
			// Without a target object or types, each half uses its own default conversion. For
			// example, a SettingFloat key holding 1.5 and a SettingInteger value holding 2 give a
			// KeyValuePair of Double 1.5 and Integer 2.
			result = new KeyValuePair(mKey.convert(null), mValue.convert(null));
		} else {
			if (value != null && (value.getClass().isArray())) {
				Class<?> c;
				Object[] array;
				c = value.getClass().getComponentType();
				array = (Object[])value;
                // A caller's array shorter than two is not filled; a new two-slot array of the
                // same component type is returned instead. For a String[3], slots 0 and 1 receive
                // the halves and slot 2 is set to null.
                if (array.length < 2) {
                    array = (Object[])java.lang.reflect.Array.newInstance(c, 2);
                }
                Type[] params;
                if(args == null || args.length == 0) {
                    // The array's component type is put in front of any given type arguments, so a
                    // String[] target makes both halves convert with String.class first.
                    params = new Type[] {c};
                } else {
                    params = new Type[args.length + 1];
                    params[0] = c;
                    for (int i = 1; i < params.length; i++) {
                        params[i] = args[i-1];
                    }
                }
                array[0] = mKey.convert(null, params);
                array[1] = mValue.convert(null, params);
                for (int i = 2; i < array.length; i++) {
                    array[i] = null;
                }
                result = array;
            } else if(value != null && (value instanceof List)) {
                @SuppressWarnings("unchecked")
                List<Object> list = (List<Object>)value;
                // The given list is emptied and refilled with exactly the key and then the value,
                // and the same list object is returned.
                list.clear();
                list.add(mKey.convert(null, args));
                list.add(mValue.convert(null, args));
                result = list;
            } else {
                Class<?> c;
                // When the first type argument is KeyValuePair or a subclass and three or more
                // arguments are given, the second and third are the key and value target types.
                // Otherwise each half uses its default conversion.
                if(args[0] instanceof Class && KeyValuePair.class.isAssignableFrom((Class<?>)args[0])) {
                    if(args.length >= 3) {
                        result = new KeyValuePair(mKey.convert(null, args[1]), mValue.convert(null, args[2]));
                    } else {
                        result = new KeyValuePair(mKey.convert(null), mValue.convert(null));
                    }
                } else if (args[0] instanceof GenericArrayType) {
                    Type[] params;
                    // For a generic array type such as List<String>[], the raw List class sizes
                    // the new array. The full component type becomes the first type argument for
                    // both halves.
                    Type componentType = ((GenericArrayType)args[0]).getGenericComponentType();
                    c = componentType instanceof ParameterizedType ? (Class<?>)((ParameterizedType)componentType).getRawType()
                            : componentType instanceof Class ? (Class<?>)componentType : Object.class;
                    params = args.clone();
                    params[0] = componentType;
                    result = java.lang.reflect.Array.newInstance(c, 2);
                    ((Object[])result)[0] = mKey.convert(null, params);
                    ((Object[])result)[1] = mValue.convert(null, params);
                } else if(args[0] instanceof Class && ((Class<?>)args[0]).isArray()) {
                    Type[] params;
                    c = ((Class<?>)args[0]).getComponentType();
                    params = args.clone();
                    params[0] = c;
                    result = java.lang.reflect.Array.newInstance(c, 2);
                    ((Object[])result)[0] = mKey.convert(null, params);
                    ((Object[])result)[1] = mValue.convert(null, params);
                } else if(List.class.isAssignableFrom(args[0] instanceof ParameterizedType
                        ? (Class<?>)((ParameterizedType)args[0]).getRawType() : (Class<?>) args[0])) {
                    if (args[0] instanceof ParameterizedType) {
                        Type[] params;
                        // For a parameterized list such as List<Integer>, Integer replaces the
                        // list type as the first argument for both halves.
                        Type elementType = ((ParameterizedType)args[0]).getActualTypeArguments()[0];
                        params = args.clone();
                        params[0] = elementType;
                        List<Object> list = new ArrayList<Object>();
                        list.add(mKey.convert(null, params));
                        list.add(mValue.convert(null, params));
                        result = list;
                    } else if (args.length > 1){
                        Type[] params;
                        // For a raw List, the arguments after the first give the element
                        // conversion. A raw List with no further arguments has no element type and
                        // throws.
                        params = new Type[args.length - 1];
                        for (int i = 1; i < args.length; i++) {
                            params[i - 1] = args[i];
                        }
                        List<Object> list = new ArrayList<Object>();
                        list.add(mKey.convert(null, params));
                        list.add(mValue.convert(null, params));
                        result = list;
                    } else {
                        String message = "Can not convert " + getClass().getName() + " to " + ((Class<?>)args[0]).getName() + ".";
                        Log.e("SettingKeyValuePair", message);
                        throw new RuntimeException(message);
                    }
                } else {
                    String message = "Can not convert " + getClass().getName() + " to " + ((Class<?>)args[0]).getName() + ".";
                    Log.e("SettingKeyValuePair", message);
                    throw new RuntimeException(message);
                }
			}
		}
		return result;
	}

	@Override
	public void deserialize(String[] value) {
		if (value == null || value.length == 0) {
			Log.e("SettingKeyValuePair", "deserialize(String[] value) - Value can not be null or empty.");
			throw new IllegalArgumentException("Value can not be null or empty");
		}
        String v = value[0];
		// Java's split drops trailing empty strings, so "k:" yields only "k" and is padded with an
		// empty value. An empty line becomes two empty halves.
		String[] temp = v.split("\\:");
        if (temp.length < 2) {
            temp = new String[] {temp[0], ""};
        }
        if (temp.length > 2) {
            // With more than one colon, everything after the first colon is kept as the value, so
            // "a:b:c" gives key "a" and value "b:c".
            temp[1] = v.substring(v.indexOf(":") + 1);
            Log.w("SettingKeyValuePair", "More than 2 elements to deserialize setting key-value-pair.");
        }
        // Each half is decoded separately, using the same separator and escape arguments that
        // serialize passes to encodeSeparator.
        temp[0] = SettingsStringEncoder.decodeSeparator(temp[0], ":", "##");
        temp[1] = SettingsStringEncoder.decodeSeparator(temp[1], ":", "##");
		mKey.deserializeSimple(temp[0]);
		mValue.deserializeSimple(temp[1]);
        if (value.length > 1) {
            Log.w("SettingKeyValuePair", "deserialize(String[] value) - Not expected more than one line of text to deserialize.");
        }
	}
	
	@Override
	public void deserializeSimple(String value) {
		deserialize(new String[] {value});
	}

	@Override
	public boolean equals(SettingValue obj) {
		boolean result = false;
		if(obj instanceof SettingKeyValuePair) {
			SettingKeyValuePair settingKeyValuePair = (SettingKeyValuePair)obj;
			// Pairs are equal only when the setting types match and both halves compare equal. The
			// value is compared only if the keys match.
			result = mType.equals(settingKeyValuePair.getType());
			if(result) {
				if(mKey == null) {
					result = settingKeyValuePair.mKey == null;
				} else {
					result = mKey.equals(settingKeyValuePair.mKey);
				}
				if(result) {
					if(mValue == null) {
						result = settingKeyValuePair.mValue == null;
					} else {
						result = mValue.equals(settingKeyValuePair.mValue);
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Gets the setting associated with the key.
	 * 
	 * @return {@link SimpleSettingValue} for the key.
	 */
	public SimpleSettingValue getKey() {
		return mKey;
	}
	
	/**
	 * Gets the setting associated with the value.
	 * 
	 * @return {@link SimpleSettingValue} for the value.
	 */
	public SimpleSettingValue getValue() {
		return mValue;
	}
	
	@Override
	public String[] serialize() {
		// Both halves are encoded with the ':' and '##' arguments that deserialize decodes with,
		// then joined by a single colon.
		return new String[] {
                SettingsStringEncoder.encodeSeparator(mKey.serializeSimple(), ":", "##") + ":" +
                SettingsStringEncoder.encodeSeparator(mValue.serializeSimple(), ":", "##")};
	}

	@Override
	public String serializeSimple() {
		return serialize()[0];
	}

	@Override
	public String toString() {
		// Prints as key=value and falls back to the superclass text when either half is null.
		return mKey != null && mValue != null ? mKey.toString() + "=" + mValue.toString() : super.toString();
	}

}
