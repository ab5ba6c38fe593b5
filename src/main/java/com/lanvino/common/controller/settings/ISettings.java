package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.settings.types.SettingValue;

import java.util.List;
import java.util.Map;

/**
 * Read and write access to a set of settings keyed by T.
 */
public interface ISettings<T> extends ISettingsReader<T> {

	void set(T setting, int value);

	void set(T setting, long value);

	void set(T setting, Variant value);

	void set(T setting, SettingValue value);

	void set(T setting, Boolean value);

	<E extends Enum<?>> void set(T setting, E value);

	void set(T setting, String value);

	<V> void set(T setting, List<V> list);

	<K, V> void set(T setting, Map<K, V> map);
}
