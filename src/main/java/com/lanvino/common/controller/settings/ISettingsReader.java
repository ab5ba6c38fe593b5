package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.settings.types.SettingValue;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/**
 * Read access to a set of settings keyed by T.
 */
public interface ISettingsReader<T> {

	boolean getBool(T setting);

	<E extends Enum<?>> E getEnum(T setting, Type type);

	float getFloat(T setting);

	int getInt(T setting);

	<V> List<V> getList(T setting, Type type);

	long getLong(T setting);

	<K, V> Map<K, V> getMap(T setting, Type keyType, Type valueType);

	SettingValue getSettingValue(T setting);

	String getStr(T setting);
}
