package com.dortevo;

/**
 * 한글 초성 검색용: 한글 음절(가~힣)의 초성(ㄱ~ㅎ)을 구한다.
 */
public class SoundSearcher {
	private static final char HANGUL_BEGIN = 0xAC00;	// 가
	private static final char HANGUL_END = 0xD7A3;		// 힣
	
	// 초성 19자, 음절 순서대로
	private static final char[] INITIAL_SOUND = { 'ㄱ', 'ㄲ', 'ㄴ', 'ㄷ', 'ㄸ', 'ㄹ', 'ㅁ', 'ㅂ', 'ㅃ', 'ㅅ',
			'ㅆ', 'ㅇ', 'ㅈ', 'ㅉ', 'ㅊ', 'ㅋ', 'ㅌ', 'ㅍ', 'ㅎ' };
	
	/**
	 * A Hangul syllable gives its initial consonant; any other character is returned unchanged.
	 * Each initial spans 21 vowels x 28 finals = 588 syllables.
	 */
	public char getFirstSound(char c) {
		if (c < HANGUL_BEGIN || c > HANGUL_END)
			return c;
		return INITIAL_SOUND[(c - HANGUL_BEGIN) / (21 * 28)];
	}
}
