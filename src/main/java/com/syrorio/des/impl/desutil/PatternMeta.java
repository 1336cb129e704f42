/*
 * Lazily loads and caches pattern description metadata, keyed by a one-character type code. The
 * public char lookup maps each code to one of five static fields and fills that field on first use
 * through the private file loader. The loader resolves the file under a directory read from the
 * ini setting "CodeGen.PatternDescFiles" and returns the node two levels below the parsed root. A
 * failed load leaves the field null, so the next call tries again.
 */
package com.syrorio.des.impl.desutil;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;

import java.io.InputStream;

public class PatternMeta {
	private static MetaData m_allPatterns;
	private static MetaData m_timestampPatterns;
	private static MetaData m_timePatterns;
	private static MetaData m_datePatterns;
	private static MetaData m_integerPatterns;
	private static MetaData m_floatingPointPatterns;

	public PatternMeta() {
	}

	public static MetaData getAllPatternMeta() {
		if (m_allPatterns == null) {
			m_allPatterns = getPatternMeta("AllPatterns.mdb");
		}
		return m_allPatterns;
	}

	public static MetaData getPatternMeta(char type) {
		// Codes in one case share one cache, so 'B', 'l', 'i' and 's' all return the integer
		// patterns; an unlisted code returns null.
		switch (type) {
		case 'B':
		case 'l':
		case 'i':
		case 's':
			if (m_integerPatterns == null) {
				m_integerPatterns = getPatternMeta("IntegerPatterns.mdb");
			}
			return m_integerPatterns;
		case 'D':
			if (m_datePatterns == null) {
				m_datePatterns = getPatternMeta("DatePatterns.mdb");
			}
			return m_datePatterns;
		case 'N':
		case 'f':
		case 'd':
			if (m_floatingPointPatterns == null) {
				m_floatingPointPatterns = getPatternMeta("FloatingPointPatterns.mdb");
			}
			return m_floatingPointPatterns;
		case 'T':
			if (m_timestampPatterns == null) {
				m_timestampPatterns = getPatternMeta("TimestampPatterns.mdb");
			}
			return m_timestampPatterns;
		case 't':
			if (m_timePatterns == null) {
				m_timePatterns = getPatternMeta("TimePatterns.mdb");
			}
			return m_timePatterns;
		}

		return null;
	}

	private static MetaData getPatternMeta(String filename) {
		InputStream in = null;
		MetaData retval = null;

		try {
			// The directory is joined to the file name by plain concatenation, so the setting must
			// end with its own separator.
			String dir = AGC.getStringFromIni("CodeGen.PatternDescFiles");
			in = ClassLoader.getSystemResourceAsStream(dir + filename);

			if (in == null) {
				return null;
			}

			retval = MetaDataParser.fromStreamNE(in);
			if (retval == null) {
				return null;
			}

			retval = retval.getFirstChild();
			if (retval == null) {
				return null;
			}

			retval = retval.getFirstChild();
			return retval;
		} catch (Exception e) {
			// Any exception, including one from the ini lookup or the parser, becomes a null
			// result instead of propagating.
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ignore) {
				}
			}
		}
	}
}
