/*
 * Describes the kinds of setting values and acts as a factory and cache for them. Each static
 * factory builds its kind once, stores it in a shared map under its type id and returns the cached
 * object on later calls. The parameterized kinds (List, Array, Enum, KeyValuePair) get one entry
 * for each distinct parameter. Each cached type creates fresh setting values through getInstance,
 * which every factory here overrides with a direct constructor call. getType looks a type up by id
 * and finds only types whose factory has already run.
 */
package com.lanvino.common.controller.settings.types;

import com.lanvino.common.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public class SettingType {

    /**
     * Registry shared by all factories, keyed by the same string that getTypeId returns for the
     * stored type, such as "STR" or "LIST<INT>".
     */
    private static HashMap<String, SettingType> sTypes = new HashMap<String, SettingType>();

    private String mName;
    /**
     * The id without type parameters; getTypeId appends the parameter ids to it. For Enum it
     * already holds the full id, including the enum class name.
     */
    private String mBaseId;
    private Class<? extends SettingValue> mBaseSettingType;
    private SettingType[] mTypeParameters;
    /**
     * Only simple types are accepted as List or Array elements or as a KeyValuePair key or value.
     */
    private boolean mIsSimpleSetting;
    private boolean mIsPrimitiveType;
    /**
     * Free-form extra data; Enum stores its enum class here.
     */
    private Object mTag;

    /**
     * Private, so every instance comes from one of the factories below, each as an anonymous
     * subclass.
     */
    private SettingType(String name, String baseId, Class<? extends SettingValue> baseSettingType, SettingType[] typeParameters, boolean isSimpleSetting, boolean isPrimitiveType){
        mName = name;
        mBaseId = baseId;
        mBaseSettingType = baseSettingType;
        mTypeParameters = typeParameters;
        mIsSimpleSetting = isSimpleSetting;
        mIsPrimitiveType = isPrimitiveType;
        mTag = null;
    }


    /**
     * The first call builds and registers the type, and later calls return that same object.
     */
    public static SettingType String() {
        SettingType s = sTypes.get("STR");
        if(s == null) {
            // The anonymous subclass overrides getInstance so values are created without
            // reflection, and each new value's type points back at this cached object.
            s = new SettingType("String", "STR", SettingString.class, null, true, true) {
                @Override
                public SettingValue getInstance(){
                    return new SettingString(this);
                }
            };
            sTypes.put("STR", s);
        }
        return s;
    }

    public static SettingType EncryptedString() {
        SettingType s = sTypes.get("ESTR");
        if(s == null) {
            s = new SettingType("EncryptedString", "ESTR", SettingEncryptedString.class, null, true, true) {
                @Override
                public SettingValue getInstance(){
                    return new SettingEncryptedString(this);
                }
            };
            sTypes.put("ESTR", s);
        }
        return s;
    }

    public static SettingType Boolean() {
        SettingType s = sTypes.get("BOOL");
        if(s == null) {
            s = new SettingType("Boolean", "BOOL", SettingBoolean.class, null, true, true) {
                @Override
                public SettingValue getInstance(){
                    return new SettingBoolean(this);
                }
            };
            sTypes.put("BOOL", s);
        }
        return s;
    }

    public static SettingType Integer() {
        SettingType s = sTypes.get("INT");
        if(s == null) {
            s = new SettingType("Integer", "INT", SettingInteger.class, null, true, true) {
                @Override
                public SettingValue getInstance(){
                    return new SettingInteger(this);
                }
            };
            sTypes.put("INT", s);
        }
        return s;
    }

    public static SettingType Long() {
        SettingType s = sTypes.get("LONG");
        if(s == null) {
            s = new SettingType("Long", "LONG", SettingLong.class, null, true, true) {
                @Override
                public SettingValue getInstance(){
                    return new SettingLong(this);
                }
            };
            sTypes.put("LONG", s);
        }
        return s;
    }

    public static SettingType Float() {
        SettingType s = sTypes.get("FLOAT");
        if(s == null) {
            s = new SettingType("Float", "FLOAT", SettingFloat.class, null, true, true) {
                @Override
                public SettingValue getInstance(){
                    return new SettingFloat(this);
                }
            };
            sTypes.put("FLOAT", s);
        }
        return s;
    }

    /**
     * Container is marked simple but not primitive, so it can serve as a List or Array element.
     */
    public static SettingType Container() {
        SettingType s = sTypes.get("CONT");
        if(s == null) {
            s = new SettingType("Container", "CONT", SettingContainer.class, null, true, false) {
                @Override
                public SettingValue getInstance(){
                    return new SettingContainer(this);
                }
            };
            sTypes.put("CONT", s);
        }
        return s;
    }

    /**
     * The element type must be simple. A List is not simple itself, so List(List(x)) throws, while
     * List(Array(x)) is accepted.
     */
    public static SettingType List(SettingType type) {
        if(!type.isSimpleSetting()){
            Log.e("SettingType","List elements must be simple settings.");
            throw new RuntimeException("List elements must be simple settings.");
        }

        String typeId = "LIST<" + type.getTypeId() + ">";
        SettingType s = sTypes.get(typeId);
        if(s == null) {
            s = new SettingType("List", "LIST", SettingList.class, new SettingType[]{type}, false, false) {
                @Override
                public SettingValue getInstance(){
                    return new SettingList(this);
                }
            };
            // Registered under the full id rather than the base "LIST", so each element type gets
            // its own cached object; List(Integer()) is stored under "LIST<INT>".
            sTypes.put(typeId, s);
        }
        return s;
    }

    /**
     * Unlike List, an Array type is marked simple, so arrays can nest: Array(Array(String())) is
     * registered as "ARRAY<ARRAY<STR>>".
     */
    public static SettingType Array(SettingType type) {
        if(!type.isSimpleSetting()){
            Log.e("SettingType","Array elements must be simple settings.");
            throw new RuntimeException("Array elements must be simple settings.");
        }

        String typeId = "ARRAY<" + type.getTypeId() + ">";
        SettingType s = sTypes.get(typeId);
        if(s == null) {
            s = new SettingType("Array", "ARRAY", SettingArray.class, new SettingType[]{type}, true, false) {
                @Override
                public SettingValue getInstance(){
                    return new SettingArray(this);
                }
            };
            sTypes.put(typeId, s);
        }
        return s;
    }

    public static SettingType Enum(Class<? extends Enum<?>> cl) {
        // The id embeds the enum class's full name, so each enum class name has its own entry.
        String typeId = "ENUM<" + cl.getName() + ">";
        SettingType s = sTypes.get(typeId);
        if(s == null) {
            s = new SettingType("Enum", typeId, SettingEnum.class, null, true, true) {
                @Override
                public SettingValue getInstance(){
                    return new SettingEnum(this);
                }
            };
            // The tag is set before registration, so the cached instance always carries its enum
            // class.
            s.setTag(cl);
            sTypes.put(typeId, s);
        }
        return s;
    }

    public static SettingType Variant() {
        SettingType s = sTypes.get("VAR");
        if(s == null) {
            s = new SettingType("Variant", "VAR", SettingVariant.class, null, true, true) {
                @Override
                public SettingValue getInstance(){
                    return new SettingVariant(this);
                }
            };
            sTypes.put("VAR", s);
        }
        return s;
    }

    /**
     * Account and Visibilities are not simple, so neither can be a List, Array or KeyValuePair
     * component.
     */
    public static SettingType Account() {
        SettingType s = sTypes.get("ACC");
        if(s == null) {
            s = new SettingType("Account", "ACC", SettingAccount.class, null, false, false) {
                @Override
                public SettingValue getInstance(){
                    return new SettingAccount(this);
                }
            };
            sTypes.put("ACC", s);
        }
        return s;
    }

    public static SettingType AccTemplate() {
        SettingType s = sTypes.get("AT");
        if(s == null) {
            s = new SettingType("AccTemplate", "AT", SettingAccTemplate.class, null, true, false) {
                @Override
                public SettingValue getInstance(){
                    return new SettingAccTemplate(this);
                }
            };
            sTypes.put("AT", s);
        }
        return s;
    }

    public static SettingType Visibilities() {
        SettingType s = sTypes.get("VIS");
        if(s == null) {
            s = new SettingType("Visibilities", "VIS", SettingVisibilities.class, null, false, false) {
                @Override
                public SettingValue getInstance(){
                    return new SettingVisibilities(this);
                }
            };
            sTypes.put("VIS", s);
        }
        return s;
    }

    public static SettingType Xml() {
        SettingType s = sTypes.get("XML");
        if(s == null) {
            s = new SettingType("Xml", "XML", SettingXml.class, null, true, true) {
                @Override
                public SettingValue getInstance(){
                    return new SettingXml(this);
                }
            };
            sTypes.put("XML", s);
        }
        return s;
    }

    public static SettingType KeyValuePair(SettingType key, SettingType value) {
        if(!key.isSimpleSetting() || !value.isSimpleSetting()){
            Log.e("SettingType", "Key and value types must be simple settings.");
            throw new RuntimeException("Key and value types must be simple settings.");
        }

        // For KeyValuePair(String(), Integer()) this builds "KVP<STR,INT>", the same text that
        // getTypeId produces from the two parameters.
        String typeId = "KVP<" + key.getTypeId() + "," + value.getTypeId() + ">";
        SettingType s = sTypes.get(typeId);
        if(s == null) {
            s = new SettingType("KeyValuePair", "KVP", SettingKeyValuePair.class, new SettingType[]{key,value}, true, false) {
                @Override
                public SettingValue getInstance(){
                    return new SettingKeyValuePair(this);
                }
            };
            sTypes.put(typeId, s);
        }
        return s;
    }

    /**
     * Returns null for an id whose factory has not yet run in this process, so the factory must be
     * called before a stored id can be resolved.
     */
    public static SettingType getType(String typeId){
        return sTypes.get(typeId);
    }


    @Override
    public boolean equals(Object s) {
        if(!(s instanceof SettingType)) {
            return false;
        }
        // Types are equal when their ids match, so two List types with the same element type
        // compare equal. A non-SettingType argument, null included, gives false.
        return getTypeId().equals(((SettingType)s).getTypeId());
    }


    /**
     * Fallback that builds a value reflectively through a public constructor taking a SettingType;
     * every factory in this class overrides it with a direct call. Any reflective failure is
     * logged and rethrown as a RuntimeException that names the type.
     */
    public SettingValue getInstance(){
        try {
            Class<?>[] params = {SettingType.class};
            return mBaseSettingType.getConstructor(params).newInstance(this);
        }catch (SecurityException ex) {
            Log.e("SettingType","Exception happened while  creating instance of setting type "+mName+": "+ex);
            throw new RuntimeException("Error creating instance of setting type: "+mName);
        }catch (NoSuchMethodException ex) {
            Log.e("SettingType","Exception happened while  creating instance of setting type "+mName+": "+ex);
            throw new RuntimeException("Error creating instance of setting type: "+mName);
        }catch (IllegalArgumentException ex) {
            Log.e("SettingType","Exception happened while  creating instance of setting type "+mName+": "+ex);
            throw new RuntimeException("Error creating instance of setting type: "+mName);
        }catch (InstantiationException ex) {
            Log.e("SettingType","Exception happened while  creating instance of setting type "+mName+": "+ex);
            throw new RuntimeException("Error creating instance of setting type: "+mName);
        }catch (IllegalAccessException ex) {
            Log.e("SettingType","Exception happened while  creating instance of setting type "+mName+": "+ex);
            throw new RuntimeException("Error creating instance of setting type: "+mName);
        }catch (InvocationTargetException ex) {
            Log.e("SettingType","Exception happened while  creating instance of setting type "+mName+": "+ex);
            throw new RuntimeException("Error creating instance of setting type: "+mName);
        }
    }


    public Object getTag(){
        return mTag;
    }

    public void setTag(Object tag){
        mTag = tag;
    }


    public String getTypeId(){
        // Builds the id recursively from the parameters: a KeyValuePair of String and
        // List(Integer()) yields "KVP<STR,LIST<INT>>". Without parameters the id is just the base
        // id.
        String typeId = mBaseId;

        // Parameters are joined by commas with no spaces, which matches the keys built in List,
        // Array and KeyValuePair.
        if(mTypeParameters != null && mTypeParameters.length != 0){
            String typeParamsString = "";
            for(int i=0; i < mTypeParameters.length; i++){
                if(!typeParamsString.equals("")){
                    typeParamsString += ",";
                }
                typeParamsString += mTypeParameters[i].getTypeId();
            }
            typeId = mBaseId + "<" + typeParamsString + ">";
        }

        return typeId;
    }


    public String getBaseId() {
        return mBaseId;
    }


    /**
     * Returns the stored array itself, or null for a type without parameters.
     */
    public SettingType[] getTypeParameters() {
        return mTypeParameters;
    }


    public boolean isSimpleSetting() {
        return mIsSimpleSetting;
    }

}
