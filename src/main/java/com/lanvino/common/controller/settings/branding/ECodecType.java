package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.settings.ESetting;

import java.util.EnumMap;

/**
 * Defines existing types of codecs.
 */
public enum ECodecType {
	/**
	 * Each constant passes its Cell setting first and its Wifi setting second, which is the
	 * constructor's parameter order.
	 */
	G711u(ESetting.G711uCell, ESetting.G711uWifi, EMediaType.Audio), 
	G711a(ESetting.G711aCell, ESetting.G711aWifi, EMediaType.Audio), 
	GSM(ESetting.GSMCell, ESetting.GSMWifi, EMediaType.Audio),
	ILBC(ESetting.ILBCCell, ESetting.ILBCWifi, EMediaType.Audio), 
	G729(ESetting.G729Cell, ESetting.G729Wifi, EMediaType.Audio), 
	G722(ESetting.G722Cell, ESetting.G722Wifi, EMediaType.Audio), 
	SILKNB(ESetting.SILKNBCell, ESetting.SILKNBWifi, EMediaType.Audio), 
	SILKWB(ESetting.SILKWBCell, ESetting.SILKWBWifi, EMediaType.Audio), 
	SILKHD(ESetting.SILKHDCell, ESetting.SILKHDWifi, EMediaType.Audio), 
	AMRWB(ESetting.AMRWBCell, ESetting.AMRWBWifi, EMediaType.Audio), 
	OPUSFB(ESetting.OPUSFBCell, ESetting.OPUSFBWifi, EMediaType.Audio),
	H264(ESetting.H264Cell, ESetting.H264Wifi, EMediaType.Video),
	VP8(ESetting.VP8Cell, ESetting.VP8Wifi, EMediaType.Video);

	private static EnumMap<ESetting, ECodecType> sCodecSettingsMap;
	static {
		// Maps both the Cell and the Wifi setting of every codec back to that codec, so one lookup
		// serves all the static queries below. If two codecs shared a setting, the later constant
		// would win.
		sCodecSettingsMap = new EnumMap<ESetting, ECodecType>(ESetting.class);
		for (ECodecType codec : ECodecType.values()) {
			sCodecSettingsMap.put(codec.getWifiSetting(), codec);
			sCodecSettingsMap.put(codec.getCellSetting(), codec);
		}
	}
	private ESetting mWifiSetting, mCellSetting;
	private EMediaType mMediaType;

	/** Constructor */
	ECodecType(ESetting pCellSetting, ESetting pWifiSetting, EMediaType pMediaType) {
		this.mWifiSetting = pWifiSetting;
		this.mCellSetting = pCellSetting;
		this.mMediaType = pMediaType;
	}

	/**
	 * Gets codec type by codec setting.
	 * @param setting Codec setting.
	 * @return Codec type.
	 */ 
	public static ECodecType getCodecType(ESetting setting) {
		// Throws for any setting that is not a codec setting. Call isCodecSetting first when the
		// setting may be of another kind.
		ECodecType ct = sCodecSettingsMap.get(setting);
		if (ct == null)
			throw new RuntimeException("Unknown codec setting: " + setting.getName());
		else
			return ct;
	}

	/**
	 * Determines if codec setting is for audio media type.
	 * @param setting Codec setting.
	 * @return True if codec setting is for audio codec type, false otherwise.
	 */
	public static boolean isAudio(ESetting setting) {
		ECodecType ct = sCodecSettingsMap.get(setting);
		if (ct == null)
			throw new RuntimeException("Unknown codec setting: " + setting.getName());
		else
			return ct.getMediaType() == EMediaType.Audio;
	}

	/**
	 * Determines if codec setting is for Cell option.
	 * @param setting Codec setting.
	 * @return True if codec setting is for Cell option, false otherwise.
	 */
	public static boolean isCell(ESetting setting) {
		// Every mapped setting is either its codec's Cell or its Wifi setting, so for a codec
		// setting isCell and isWifi give opposite answers.
		ECodecType ct = sCodecSettingsMap.get(setting);
		if (ct == null)
			throw new RuntimeException("Unknown codec setting: " + setting.getName());
		else
			return setting == ct.getCellSetting();
	}

	/** 
	 * Determines if setting is codec setting.
	 * @param setting Setting to check.
	 * @return True if codec setting, false otherwise.
	 */
	public static boolean isCodecSetting(ESetting setting) {
		// Unlike the other lookups, this never throws: an unknown setting gives false.
		ECodecType ct = sCodecSettingsMap.get(setting);
		return ct != null;
	}

	/**
	 * Determines if codec setting is for WiFi option.
	 * @param setting Codec setting.
	 * @return True if codec setting is for WiFi option, false otherwise. 
	 */
	public static boolean isWifi(ESetting setting) {
		ECodecType ct = sCodecSettingsMap.get(setting);
		if (ct == null)
			throw new RuntimeException("Unknown codec setting: " + setting.getName());
		else
			return setting == ct.getWifiSetting();
	}	
	
	/**
	 * Gets enum by case insensitive string value.
	 * @param value Value to search enum for.
	 * @return Enum with given value.
	 * @throws Argument exception if enum value not found.
	 */
	public static ECodecType valueOfIgnoreCase(String value) {
		if(value == null)
			throw new IllegalArgumentException();

		// Matches the constant name, e.g. "opusfb" gives OPUSFB. Null or unknown names throw
		// IllegalArgumentException.
		for(ECodecType val : ECodecType.values()) {
			if(val.name().equalsIgnoreCase(value))
				return val;
		}
		throw new IllegalArgumentException();
	}
	
	/**
	 * Gets Cell setting of codec.
	 * @return Cell setting.
	 */
	public ESetting getCellSetting() {
		return mCellSetting;
	}


	/**
	 * Gets media type of codec.
	 * @return Media type.
	 */
	public EMediaType getMediaType() {
		return mMediaType;
	}


	/**
	 * Gets codec setting for Wifi option.
	 * @return Wifi setting.
	 */
	public ESetting getWifiSetting() {
		return mWifiSetting;
	}

}
