/*
 * Settings for FreetalkStream.start, held in native state that the native ctor creates; no Java
 * field stores any of them, and every setter and toString is native. Setters cover the access
 * token, audio format, mode, FreetalkSaConfig options, output formatting, VAD timings, vocab and
 * sensword lists, slicing and timeout. The output-tag constants share their 0 to 2 values with
 * ShortAudioConfig's.
 */
package com.velvalia.sdk.asr;

import com.velvalia.sdk.HciConfig;

import hci.asr;

import org.json.JSONObject;

public final class FreetalkConfig extends HciConfig {

	static {
		asr.load(FreetalkConfig.class);
	}

	public FreetalkConfig() {
		ctor();
	}
	
	private native void ctor();
	
	@Override
	public native String toString();

	public native void setAccessToken(String accessToken);

	public native void setProperty(String property);

	public native void setAudioFormat(String audioFormat);

	public native void setEncodeOptions(String encodeOptions);

	public native void setExtraInfo(String extraInfo);

	public native void setRecordId(String recordId);

	/**
	 * 流识别模式
	 */
	public static final int SHORT_STREAM_MODE = 1;

	/**
	 * Further setMode values; the dialog mode is 10, not the next number after 3.
	 */
	public static final int UTTERANCE_STREAM_MODE = 2;

	public static final int CONTINUE_STREAM_MODE = 3;

	public static final int UTTERANCE_DIALOG_MODE = 10;

	public native void setMode(int mode);

	/**
	 * Takes the same FreetalkSaConfig type that ShortAudioConfig.setSa takes.
	 */
	public native void setSa(FreetalkSaConfig sa);
	
	/**
	 * The only setter here that takes a JSONObject rather than a plain value or string.
	 */
	public native void setExtendConfig(JSONObject extendConfig);

	/**
	 * 是否仅输出语法结果
	 */
	public native void setGrammarOnly(boolean grammarOnly);

	/**
	 * 输出结果标注模式
	 */
	public static final int OUTPUT_TAG_NO = 0;

	public static final int OUTPUT_TAG_GRAMMAR = 1;

	public static final int OUTPUT_TAG_TERM = 2;

	public native void setOutputTag(int outputTag);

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
	 * 是否按听音换行
	 */
	public native void setMakeParagraph(boolean makeParagraph);

	public native void setTppContextRange(int tppContextRange);

	/**
	 * 是否返回中间结果
	 */
	public native void setInterimResults(boolean interimResults);

	/**
	 * N-best
	 */
	public native void setNBest(int nBest);

	/**
	 * VAD头部静默时长
	 */
	public native void setVadHead(int vadHead);

	/**
	 * 尾部静默判停时间
	 */
	public native void setVadTail(int vadTail);

	/**
	 * 头尾同时静默时间
	 */
	public native void setVadEnd(int vadEnd);

	/**
	 * VAD静默能量阈值
	 */
	public native void setVadThreshold(int vadThreshold);

	/**
	 * 单句音频最大时间
	 */
	public native void setVadMaxSegment(int vadMaxSegment);

	/**
	 * Vocab and sensword each have two setters, one taking an id and one taking the content
	 * directly.
	 */
	public native void setVocabId(String vocabId);

	public native void setVocab(String vocab);

	public native void setSenswordId(String senswordId);

	public native void setSensword(String sensword);

	public native void setStartOffset(int startOffset);

	/**
	 * 音频分片传输大小
	 */
	public native void setSlice(int slice);

	public native void setDps(int dps);
	
	public native void setTimeout(int timeout);
}
