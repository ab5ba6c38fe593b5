package com.lanvino.common.controller.settings.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/**
 * Stored values: separators and escape marks inside the text of array and key-value elements, and
 * encrypted strings, come back unchanged after serialize and deserialize.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingSerializationTest {

	@Test
	public void separatorsInsideElementsSurviveStorage() {
		SettingType type = SettingType.Array(SettingType.KeyValuePair(SettingType.String(), SettingType.String()));
		Map<String, String> map = new HashMap<String, String>();
		map.put("sip:host|1", "a##b:c%%d|e%!f#!g");
		map.put("plain", "");
		SettingValue written = type.getInstance();
		written.assign(map);

		SettingValue read = type.getInstance();
		read.deserialize(written.serialize());

		assertEquals(map, read.convert(null, Map.class, String.class, String.class));
	}

	@Test
	public void encryptedStringIsStoredUnreadableAndReadBack() {
		SettingValue written = SettingType.EncryptedString().getInstance();
		written.assign("pa:ss|word");

		String[] stored = written.serialize();
		SettingValue read = SettingType.EncryptedString().getInstance();
		read.deserialize(stored);

		assertFalse(stored[0].contains("pa:ss"));
		assertEquals("pa:ss|word", read.convert(null, String.class));
	}

	@Test
	public void unsetFloatIsStoredAndReadBack() {
		SettingValue written = SettingType.Float().getInstance();

		SettingValue read = SettingType.Float().getInstance();
		read.assign(1.5);
		read.deserialize(written.serialize());

		assertNull(read.convert(null, Double.class));
	}

	@Test
	public void unsetFloatReadBackCanBeCopied() {
		SettingValue read = SettingType.Float().getInstance();
		read.deserialize(SettingType.Float().getInstance().serialize());

		assertNull(read.clone().convert(null, Double.class));
	}

	@Test
	public void emptyArrayIsReadBackEmpty() {
		SettingType type = SettingType.Array(SettingType.KeyValuePair(SettingType.String(), SettingType.Integer()));
		SettingValue written = type.getInstance();
		written.assign(new HashMap<String, Integer>());

		SettingValue read = type.getInstance();
		read.deserialize(written.serialize());

		assertEquals(new HashMap<String, Integer>(), read.convert(null, Map.class, String.class, Integer.class));
	}
}
