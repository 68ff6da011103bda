/*
 * Settings for FreetalkShortAudio.recognize, held in native state that the native ctor creates; no
 * Java field stores a value. Many setters mirror FreetalkConfig, but there are no encode-options,
 * extend-config, interim-result, VAD, slice or start-offset setters. The only mode constant is
 * SHORT_AUDIO_MODE, 0.
 */
package com.velvalia.sdk.asr;

import com.velvalia.sdk.HciConfig;

import hci.asr;

public final class ShortAudioConfig extends HciConfig {
	
	static {
		asr.load(ShortAudioConfig.class);
	}

	public ShortAudioConfig() {
		ctor();
	}
	
	private native void ctor();
	
	@Override
	public native String toString();

	public native void setAccessToken(String accessToken);

	public native void setProperty(String property);

	public native void setAudioFormat(String audioFormat);

	public native void setExtraInfo(String extraInfo);

	public native void setRecordId(String recordId);

	/**
	 * 识别模式
	 */
	public static final int SHORT_AUDIO_MODE = 0;

	public native void setMode(int mode);

	/**
	 * 分词粒度
	 */
	public native void setWordType(int wordType);

	/**
	 * 是否输出拼音
	 */
	public native void setOutputPinyin(boolean outputPinyin);

	/**
	 * 是否加标点符号
	 */
	public native void setAddPunc(boolean addPunc);

	/**
	 * 是否数字归一化
	 */
	public native void setDigitNorm(boolean digitNorm);

	/**
	 * 是否过滤口语词
	 */
	public native void setTextSmooth(boolean textSmooth);
	
	public native void setWordFilter(boolean wordFilter);

	/**
	 * 是否智能分词
	 */
	public native void setWordTpp(boolean wordTpp);

	/**
	 * 是否仅输出语法结果
	 */
	public native void setGrammarOnly(boolean grammarOnly);
	
	/**
	 * 输出结果标注模式
	 */
	public static final int OUTPUT_TAG_NO = 0;

	/**
	 * These repeat the 0 to 2 values of FreetalkConfig's OUTPUT_TAG constants.
	 */
	public static final int OUTPUT_TAG_GRAMMAR = 1;

	public static final int OUTPUT_TAG_TERM = 2;

	public native void setOutputTag(int outputTag);

	public native void setNBest(int nBest);

	public native void setVocabId(String vocabId);

	public native void setVocab(String vocab);

	public native void setSenswordId(String senswordId);

	public native void setSensword(String sensword);

	/**
	 * Takes the same FreetalkSaConfig type that FreetalkConfig.setSa takes.
	 */
	public native void setSa(FreetalkSaConfig sa);

	public native void setTimeout(int timeout);
}
