package com.lanvino.common.controller.settings.persister;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.types.SettingValue;

import java.util.ArrayList;

/**
 * Abstract class (base) which reduces workload necessary to implement the ISettingsPersister interface and methods
 */
public abstract class SettingsPersisterBase implements ISettingsPersister {

	// - Members
	
	protected String mFileName;
	
	// - Constructors, destructors, initializers
	
	public SettingsPersisterBase(String fileName) {
		this.mFileName = fileName;
		// Called before the subclass's own field initializers run, so implementations may rely on
		// mFileName only.
		initialize();
	}
	
	protected abstract void initialize();

	// - Methods
	
	protected abstract boolean contains(String name);
	
	protected abstract String read(String name);
	
	protected abstract void write(String name, String value);
	
	protected abstract void remove(String name);
	
	// - Override ISettingsPersister implementation
	
	@Override
	public boolean isPersisted(ESetting setting) {
		// Check to see if the setting persisted (according to simple / complex settings)
		return setting.getType().isSimpleSetting() ?
			contains(setting.getPersistName()) :
			contains(setting.getPersistName() + "_0");
	}
	
	@Override
	public ArrayList<String> readRaw(ESetting setting) {
		return readRaw(setting.getPersistName(), setting.getType().isSimpleSetting());
	}
	
	@Override
	public ArrayList<String> readRaw(String name, boolean isSimple) {
		// Create return value
		ArrayList<String> ret = new ArrayList<String>();
		
		if(isSimple) {
			ret.add(read(name));
		}
		else {
			ret.add(read(name + "_0"));
			// Complex settings are stored as name_0, name_1, ...; name_0 is always added, and read
			// gives null for it in both shown subclasses if absent. Reading stops at the first
			// missing index.
			int index = 1;
			
			String s = name + "_" + index;
			
			while(contains(s)) {
				ret.add(read(s));
				s = name + "_" + ++index;
			}
		}
		return ret;
	}
	
	
	@Override
	public void writeRaw(ESetting setting, String[] value) {
		// Check simple setting
		if(setting.getType().isSimpleSetting()) {
			// value must not be empty here, or value[0] throws.
			write(setting.getPersistName(), value[0]);
		}
		// Write array
		else {
			int i = 0;
			for(; i < value.length; i++) {
				// Example: three values for "x" are written as x_0, x_1 and x_2.
				write(setting.getPersistName() + "_" + i, value[i]);
			}
			// Remove leftover entries beyond the new length
			String s = setting.getPersistName() + "_" + i;
			// Removes keys from the new length up to the first gap, so shrinking from 5 to 3
			// values deletes x_3 and x_4. An empty array removes every entry from x_0.
			while(contains(s)) {
				remove(s);
				i++;
				s = setting.getPersistName() + "_" + i;
			}
		}
	}
	
	@Override
	public void writeSettingValue(ESetting setting, SettingValue value) {
		writeRaw(setting, value.serialize());
	}
	
}
