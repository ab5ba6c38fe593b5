/*
 * Holds a setting whose value is an ordered set of element settings, each made from the array
 * type's first type parameter. assign fills the elements from a list, collection or array, or from
 * a map when that element type's base id is "KVP", in which case each entry becomes a
 * KeyValuePair. convert rebuilds arrays, lists or maps by asking each element to convert itself,
 * with the wanted element type put first in the type list. serialize joins each element's simple
 * text with "|" after escaping, and deserialize splits it back, so the element type's
 * serializeSimple and deserializeSimple must round-trip. A null element array stays distinct from
 * an empty one throughout.
 */
package com.lanvino.common.controller.settings.types;

import com.lanvino.common.controller.settings.KeyValuePair;
import com.lanvino.common.util.Log;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingArray<T> extends SimpleSettingValue {
	/**
	 * Null means the array itself is null, which serializes as "_null_"; a zero-length array means
	 * an empty one.
	 */
	private SimpleSettingValue[] mElements = null;
	
	public SettingArray(SettingType type) {
		super(type);
	}
	
	/**
	 * C#'s string.Split analog
	 */
	private String[] splitOnSeparator (String line, String separator) {
		// Unlike String.split, the separator is matched literally and empty pieces are kept,
		// trailing ones too: "a||b|" gives "a", "", "b", "". Text without the separator gives a
		// single piece.
		ArrayList<String> list = new ArrayList<String>();
		int start = 0;
		int end = -1;
		end = line.indexOf(separator, start);
		
		while (end != -1) {
			list.add(line.substring(start, end));
			// Stepping over the whole separator length lets separators longer than one character
			// work.
			end += separator.length();
			start = end;
			end = line.indexOf(separator, start);
		}
		list.add(line.substring(start, line.length()));
		
		String[] result = new String[list.size()];
		result = list.toArray(result);
		
		return result;
	}
	
	/**
	 * Turns a reflective Type into the Class used to create instances. A parameterized type gives
	 * its raw class, and a generic array gives an array class of its component's raw class, so
	 * List<String>[] gives List[]. Any other kind of Type falls back to Object.
	 */
	private static Class<?> rawClass(Type type) {
		if (type instanceof Class) {
			return (Class<?>) type;
		}
		if (type instanceof ParameterizedType) {
			return rawClass(((ParameterizedType) type).getRawType());
		}
		if (type instanceof GenericArrayType) {
			// A zero-length array is made only to get hold of its class.
			return Array.newInstance(rawClass(((GenericArrayType) type).getGenericComponentType()), 0).getClass();
		}
		return Object.class;
	}
	
	@Override
	public void assign(Object other) throws IllegalArgumentException {
		if (other == null) {
			// Null sets the null state, not an empty array.
			mElements = null;
		}
		else {
			Object[] otherArray;
			
			if (other instanceof List<?>) {
				otherArray = ((List<?>) other).toArray();
			}
			else if (other instanceof Collection<?>){
				otherArray = ((Collection<?>) other).toArray();
			}
			else if (other.getClass().isArray()) {
				// Array.get reads any array, primitive ones included, and boxes each entry.
				otherArray = new Object[Array.getLength(other)];
				for (int i = 0; i < otherArray.length; i++) {
					otherArray[i] = Array.get(other, i);
				}
			}
			else if (other instanceof Map<?, ?>) {
				// A map is accepted only for KVP elements. Each entry becomes a KeyValuePair for
				// the element's own assign to take, in the order of the map's key set.
				if (mType.getTypeParameters()[0].getBaseId().equals("KVP"))
				{
					Map<?, ?> otherMap = (Map<?, ?>) other;
					Object[] otherKeys = otherMap.keySet().toArray();
					otherArray = new Object[otherKeys.length];
					for (int i = 0; i < otherKeys.length; i++) {
						otherArray[i] = new KeyValuePair<Object, Object>(otherKeys[i], otherMap.get(otherKeys[i]));
					}
				}
				else {
					String msg = "Can not assign " + other.getClass().getName() + " to the " + this.getClass().getName() + ".";
					Log.e("SettingArray", msg);
					throw new IllegalArgumentException(msg);
				}
			}
			else {
				String msg = "Can not assign " + other.getClass().getName() + " to the " + this.getClass().getName() + ".";
				Log.e("SettingArray", msg);
				throw new IllegalArgumentException(msg);
			}
			
			
			// Each element is a fresh instance of the element type that takes its value through
			// assign. If one element's assign throws, mElements has already been replaced and the
			// later slots stay null.
			mElements = new SimpleSettingValue[otherArray.length];
			for (int i = 0; i < otherArray.length; i++) {
				mElements[i] = (SimpleSettingValue) mType.getTypeParameters()[0].getInstance();
				mElements[i].assign(otherArray[i]);
			}
		}
	}

	@Override
	public SettingValue clone() {
		// Each element is cloned, so changes to the copy's elements do not reach this array.
		SettingArray newObj = new SettingArray(mType);
		
		if (mElements == null) {
			newObj.mElements = null;
		}
		else {
			newObj.mElements = new SimpleSettingValue[mElements.length];
			for (int i = 0; i < mElements.length; i++) {
				newObj.mElements[i] = (SimpleSettingValue) mElements[i].clone();
			}
		}
		
		return newObj;
	}

    @SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public T convert(Object outValue, Type... types) {
    	Object retValue = null;
    	
    	// The branch depends first on outValue and then on types[0]. A null array always gives
    	// null. No target and no types gives an Object[] of each element's default conversion. An
    	// array, a List, or a Map with KVP elements passed as outValue is filled. Anything else is
    	// built from types[0].
    	if (mElements == null) {
    		retValue = null;
    	}
    	else if (outValue == null && (types == null || types.length == 0)) {
    		Object[] outArray = new Object[mElements.length];
    		retValue = outArray;
    		for (int i = 0; i < mElements.length; i++) {
    			outArray[i] = mElements[i].convert(null);
    		}
    	}
        else if(outValue != null && (outValue instanceof Object[] || (outValue.getClass().isArray()))) {
        	Class<?> valueClass = outValue.getClass();
        	Class<?> componentClass = valueClass.getComponentType();
        	// Elements of a primitive array convert to its boxed type: int[] gives Integer.
        	Class<?> elementClass = componentClass.isPrimitive() ? Array.get(Array.newInstance(componentClass, 1), 0).getClass() : componentClass;
        	Type[] subTypes;
        	Object outArray = outValue;
        	retValue = outArray;
        	
        	// A target shorter than the element count is replaced by a new array of the same
        	// component type, so callers must use the return value. For example, a String[1] given
        	// for 3 elements returns a new String[3].
        	if (Array.getLength(outArray) < mElements.length) {
    			outArray = Array.newInstance(componentClass, mElements.length);
    			retValue = outArray;
    		}
        	
        	if (types == null || types.length == 0) {
        		// The component class goes first, so each element is converted to the array's
        		// element type. Types {X} become {elementClass, X}.
        		subTypes = new Type[] {elementClass};
        	}
        	else {
        		subTypes = new Type[types.length + 1];
        		subTypes[0] = elementClass;
        		for (int i = 1; i < subTypes.length; i++) {
        			subTypes[i] = types[i-1];
        		}
        	}
        	
        	for (int i = 0; i < mElements.length; i++) {
        		Array.set(outArray, i, mElements[i].convert(null, subTypes));
        	}
        	
        	// Slots past the element count are cleared in object arrays. For example, 2 elements
        	// into a String[5] leave indices 2 to 4 null.
        	for (int i = mElements.length; i < Array.getLength(outArray) && !componentClass.isPrimitive(); i++) { 
        		Array.set(outArray, i, null);
        	}
        }
        else if (outValue != null && (outValue instanceof List)) {
        	// The caller's list is cleared and refilled. Here types go to each element unchanged,
        	// with no element type put in front.
        	retValue = outValue;
        	((List) retValue).clear();
        	for (int i = 0; i < mElements.length; i++) {
        		((List) retValue).add(mElements[i].convert(null, types));
        	}
        }
        else if (outValue != null && (outValue instanceof Map) && mType.getTypeParameters()[0].getBaseId().equals("KVP")) {
        	retValue = outValue;
        	Map mapValue = ((Map) retValue);
        	mapValue.clear();
        	Type[] subTypes;
        	if (types==null || types.length == 0) {
        		// Without types, keys and values are asked for as plain Objects.
        		subTypes = new Type[] {KeyValuePair.class, Object.class, Object.class};
        	}
        	else {
        		subTypes = new Type[types.length + 1];
        		subTypes[0] = KeyValuePair.class;
        		for (int i = 1; i < subTypes.length; i++) {
        			subTypes[i] = types[i-1];
        		}
        	}
        	
        	for (int i = 0; i < mElements.length; i++) {
        		KeyValuePair kvp = (KeyValuePair) mElements[i].convert(null, subTypes);
        		mapValue.put(kvp.getKey(), kvp.getValue());
        	}
        }
        else {
        	// Reached when outValue is null and types are given, or when outValue fits none of the
        	// branches above; types[0] then picks the result kind.
        	Type outCommonType = types[0];
        	Class outClass = rawClass(outCommonType);
        	
        	if (outCommonType instanceof java.lang.reflect.GenericArrayType) {
        		// A generic array such as List<String>[] passes its full component type to the
        		// elements, while the array itself is made from the raw class.
        		Type inType = ((GenericArrayType) outCommonType).getGenericComponentType();
        		Type[] subTypes = types.clone();
        		subTypes[0] = inType;
        		
        		Object[] outArray = (Object[]) Array.newInstance(rawClass(inType), mElements.length);
        		retValue = outArray;
        		
        		for(int i = 0; i < mElements.length; i++) {
        			outArray[i] = mElements[i].convert(null, subTypes);
        		}
        	}
            else if(outClass.isArray()) {
            	Class componentClass = outClass.getComponentType();
            	Type[] subTypes = types.clone();
        		subTypes[0] = componentClass;
        		
        		Object[] outArray = (Object[]) Array.newInstance(componentClass, mElements.length);
        		retValue = outArray;
            	
            	for(int i = 0; i < mElements.length; i++) {
                	outArray[i] = mElements[i].convert(null, subTypes);
                }
                
            }
    		else if (List.class.isAssignableFrom(outClass)) {
    			List list = null;
    			
    			// For List<X>, X becomes the type the elements convert to.
    			if (outCommonType instanceof ParameterizedType) {
    				Type outSubClass = ((ParameterizedType) outCommonType).getActualTypeArguments()[0];
    				Type[] subTypes = types.clone();
    				subTypes[0] = outSubClass;
    				
    				list = new ArrayList();
	    			retValue = list;
	    			
	    			for(int i = 0; i < mElements.length; i++) {
	    				list.add(mElements[i].convert(null, subTypes));
	    			}
    			}
    			else if (types.length > 1) {
    				// конвертация происходит в базовый тип (не дженерик)
    				Type outSubClass = types[1];
    				// A raw List takes the element type from types[1], and the rest shift left, so
    				// {List.class, String.class} gives the elements {String.class}.
    				Type[] subTypes = new Type[types.length - 1];
    				for (int i = 1; i < types.length; i++) {
    					subTypes[i-1] = types[i];
    				}
    				
    				list = new ArrayList();
	    			retValue = list;
	    			
	    			for(int i = 0; i < mElements.length; i++) {
	    				list.add(mElements[i].convert(null, subTypes));
	    			}
    			}
    			else {
    				String msg = "Can not convert " + this.getClass().getName() + " to " + outClass.getName() + ".";
        	    	Log.e("SettingArray", msg);
        	    	throw new RuntimeException(msg);
    			}
    		}
    		else if (Map.class.isAssignableFrom(outClass) && mType.getTypeParameters()[0].getBaseId().equals("KVP")) {
    			// A new HashMap is returned, and null elements are skipped.
    			Type[] subTypes = types.clone();
    			subTypes[0] = KeyValuePair.class;
    			Map map = new HashMap();
    			
    			retValue = map;
    			
    			for (int i = 0; i < mElements.length; i++) {
    				if (mElements[i] != null)
    				{
	    				KeyValuePair value = (KeyValuePair) mElements[i].convert(null, subTypes);
	    				map.put(value.getKey(), value.getValue());
    				}
    			}
    		}
    		else {
    			String msg = "Can not convert " + this.getClass().getName() + " to " + outClass.getName() + ".";
    	    	Log.e("SettingArray", msg);
    	    	throw new RuntimeException(msg);
    		}
        }
    	
    	return (T) retValue;
	}

	@Override
	public void deserialize(String[] value) {
		// Only value[0] is read; extra lines are just logged. "_null_" means a null array, and ""
		// (what serialize writes for an empty one) an empty array. Any other text is split on
		// "|", and each item is decoded and then read by a new element.
		if (value == null || value.length == 0) {
    		String msg = "deserialize(String[] value) - Value can not be null or empty.";
    		Log.e("SettingArray", msg);
    		throw new IllegalArgumentException("Value can not be null or empty");
    	}
    	
    	String line = value[0];
    	
    	if (line.equals("_null_")) {
    		mElements = null;
    	}
    	else if (line.length() == 0) {
    		mElements = new SimpleSettingValue[0];
    	}
    	else {
    		// Each item was escaped with encodeSeparator when written, so splitting on the raw "|"
    		// before decoding keeps escaped separators inside their item.
    		String[] items = splitOnSeparator(line, "|");
    		mElements = new SimpleSettingValue[items.length];
    		for (int i = 0; i < items.length; i++) {
    			String decoded = SettingsStringEncoder.decodeSeparator(items[i], "|", "%%");
    			SimpleSettingValue elem = (SimpleSettingValue) mType.getTypeParameters()[0].getInstance();
    			elem.deserializeSimple(decoded);
    			mElements[i] = elem;
    		}
    		
    		if (value.length > 1) {
        		String msg = "deserialize(String[] value) - Not expected more than one line of text to deserialize.";
        		Log.w("SettingArray", msg);
        	}
    	}
	}

	@Override
	public void deserializeSimple(String value) {
		deserialize(new String[] {value});
	}

	@Override
	public boolean equals(SettingValue other) {
		boolean result = false;
		
		// Equal only for a SettingArray of the same type whose arrays are both null, or both of
		// the same length with matching elements.
		if (other instanceof SettingArray) {
    		SettingArray otherObj = ((SettingArray) other);
    		
    		if (mType.equals(otherObj.getType())) {
    			if (mElements == null || otherObj.mElements == null) {
        			result = mElements == otherObj.mElements;
        		}
        		else if (mElements.length != otherObj.mElements.length) {
        			result = false;
        		}
        		else if (mType.getTypeParameters()[0].getBaseId().equals("KVP"))
        		{
        			// KVP arrays compare as maps, so order is ignored. Keys are matched by their
        			// converted value, and every pair in the other array must find an equal value
        			// here. When keys repeat, the later pair in this array wins.
        			Map<Object, SimpleSettingValue> thisMap = new HashMap<Object, SimpleSettingValue>();
        			for (SimpleSettingValue elem: mElements)
        			{
        				SettingKeyValuePair kvp = (SettingKeyValuePair) elem;
        				thisMap.put(kvp.getKey().convert(null), kvp.getValue());
        			}
        			for (SimpleSettingValue elem: otherObj.mElements)
        			{
        				SettingKeyValuePair kvp = (SettingKeyValuePair) elem;
        				SimpleSettingValue thisValue = thisMap.get(kvp.getKey().convert(null));
        				
        				if(thisValue == null || !thisValue.equals(kvp.getValue())) {
                			return false;
                		}
        			}
        			result = true;
        		}
        		else {
        			// Arrays of other element types compare position by position, and a null slot
        			// matches only null.
        			for (int i = 0; i < mElements.length; i++) {
                		if (mElements[i] == null) {
                			if (otherObj.mElements[i] != null) {
                				return false;
                			}
                		}
                		else if (!mElements[i].equals(otherObj.mElements[i])) {
                			return false;
                		}
                	}
        			result = true;
        		}
    		}
    	}
    	
    	return result;
	}

	@Override
	public String[] serialize() {
		String[] output;
		
		if (mElements == null) {
			// "_null_" and an empty string are the two texts that deserialize treats specially,
			// for a null and an empty array.
			output = new String[] {"_null_"};
		}
		else {
			StringBuilder joined = new StringBuilder();
			
			for (int i = 0; i < mElements.length; i++) {
				if (i > 0) {
					joined.append("|");
				}
				// Escaping any "|" inside an element's text with "%%" keeps the joined line
				// splittable.
				joined.append(SettingsStringEncoder.encodeSeparator(mElements[i].serializeSimple(),
						"|", "%%"));
			}
			
			output = new String[] {joined.toString()};
		}
		
		return output;
	}

	@Override
	public String serializeSimple() {
		return serialize()[0];
	}

	/**
	 * Returns the stored array itself, so changes through it change this setting.
	 */
	public SimpleSettingValue[] getElements() {
		return mElements;
	}

	public String toString() {
		String text = "";
		
		// Elements are joined with ", ", and the trailing separator is cut off; a null or empty
		// array gives "".
		if (mElements != null && mElements.length != 0)
		{
			text = "";
			for (SimpleSettingValue v : mElements)
			{
				text = text + v.toString() + ", ";
			}
			text = text.substring(0, text.length() - 2);
			mElements.toString();
		}
		
		return text;
	}
	
}
