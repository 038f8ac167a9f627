package com.dortevo;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * Turns a compiled (binary) XML file, such as the AndroidManifest.xml inside an apk, back into
 * text XML. Names are written without namespace prefix and no xmlns declarations are written, so
 * a parser with namespaces off sees e.g. versionName="...".
 */
public class XmlParse {
	private static final int RES_STRING_POOL_TYPE = 0x0001;
	private static final int RES_XML_START_NAMESPACE_TYPE = 0x0100;
	private static final int RES_XML_END_NAMESPACE_TYPE = 0x0101;
	private static final int RES_XML_START_ELEMENT_TYPE = 0x0102;
	private static final int RES_XML_END_ELEMENT_TYPE = 0x0103;
	private static final int RES_XML_CDATA_TYPE = 0x0104;
	private static final int RES_XML_RESOURCE_MAP_TYPE = 0x0180;
	private static final int UTF8_FLAG = 1 << 8;
	
	/**
	 * Returns "" when the data is not a readable binary XML file.
	 */
	public static String decompressXML(byte[] xml) {
		try {
			ByteBuffer buf = ByteBuffer.wrap(xml).order(ByteOrder.LITTLE_ENDIAN);
			if (buf.getShort(0) != 0x0003)	// RES_XML_TYPE
				return "";
			StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
			int headerLength = out.length();
			String[] strings = new String[0];
			int pos = buf.getShort(2) & 0xffff;		// file header: type 0x0003, header size, file size
			int end = Math.min(buf.getInt(4), xml.length);
			
			while (pos + 8 <= end) {
				int type = buf.getShort(pos) & 0xffff;
				int headerSize = buf.getShort(pos + 2) & 0xffff;
				int size = buf.getInt(pos + 4);
				if (size < 8)
					break;
				int ext = pos + headerSize;
				
				switch (type) {
				case RES_STRING_POOL_TYPE:
					strings = readStringPool(buf, pos, headerSize);
					break;
				case RES_XML_START_ELEMENT_TYPE: {
					out.append('<').append(strings[buf.getInt(ext + 4)]);
					int attrStart = buf.getShort(ext + 8) & 0xffff;
					int attrSize = buf.getShort(ext + 10) & 0xffff;
					int attrCount = buf.getShort(ext + 12) & 0xffff;
					for (int i = 0; i < attrCount; i++) {
						int a = ext + attrStart + i * attrSize;
						int name = buf.getInt(a + 4);
						int rawValue = buf.getInt(a + 8);
						int dataType = buf.get(a + 15) & 0xff;
						int data = buf.getInt(a + 16);
						String value = rawValue != -1 ? strings[rawValue] : typedValue(strings, dataType, data);
						out.append(' ').append(strings[name]).append("=\"").append(escape(value)).append('"');
					}
					out.append('>');
					break;
				}
				case RES_XML_END_ELEMENT_TYPE:
					out.append("</").append(strings[buf.getInt(ext + 4)]).append('>');
					break;
				case RES_XML_CDATA_TYPE:
					out.append(escape(strings[buf.getInt(ext)]));
					break;
				case RES_XML_START_NAMESPACE_TYPE:
				case RES_XML_END_NAMESPACE_TYPE:
				case RES_XML_RESOURCE_MAP_TYPE:
				default:
					break;
				}
				pos += size;
			}
			
			if (out.length() == headerLength)
				return "";
			return out.toString();
		} catch (Exception e) {
			Log.e("EVERYTALK", "decompressXML error >> " + e);
			return "";
		}
	}
	
	// header: type, headerSize, size, stringCount, styleCount, flags, stringsStart, stylesStart
	private static String[] readStringPool(ByteBuffer buf, int chunk, int headerSize) {
		int count = buf.getInt(chunk + 8);
		boolean utf8 = (buf.getInt(chunk + 16) & UTF8_FLAG) != 0;
		int stringsStart = chunk + buf.getInt(chunk + 20);
		String[] strings = new String[count];
		
		for (int i = 0; i < count; i++) {
			int p = stringsStart + buf.getInt(chunk + headerSize + i * 4);
			if (utf8) {
				// UTF-16 length, then UTF-8 byte length; each 1 byte, or 2 when the high bit is set
				p += (buf.get(p) & 0x80) != 0 ? 2 : 1;
				int len = buf.get(p) & 0xff;
				if ((len & 0x80) != 0) {
					len = ((len & 0x7f) << 8) | (buf.get(p + 1) & 0xff);
					p += 2;
				} else {
					p += 1;
				}
				strings[i] = new String(buf.array(), p, len, Charset.forName("UTF-8"));
			} else {
				// length in UTF-16 units: 1 unit, or 2 when the high bit is set
				int len = buf.getShort(p) & 0xffff;
				if ((len & 0x8000) != 0) {
					len = ((len & 0x7fff) << 16) | (buf.getShort(p + 2) & 0xffff);
					p += 4;
				} else {
					p += 2;
				}
				strings[i] = new String(buf.array(), p, len * 2, Charset.forName("UTF-16LE"));
			}
		}
		return strings;
	}
	
	private static final String[] DIMENSION_UNITS = { "px", "dip", "sp", "pt", "in", "mm" };
	private static final String[] FRACTION_UNITS = { "%", "%p" };
	
	// Res_value: 0x01 reference, 0x02 attribute, 0x03 string, 0x04 float, 0x05 dimension,
	// 0x06 fraction, 0x10 int dec, 0x11 int hex, 0x12 boolean, 0x1c..0x1f colors
	private static String typedValue(String[] strings, int dataType, int data) {
		switch (dataType) {
		case 0x00:
			return "";
		case 0x01:
			return String.format("@0x%08x", data);
		case 0x02:
			return String.format("?0x%08x", data);
		case 0x03:
			return strings[data];
		case 0x04:
			return String.valueOf(Float.intBitsToFloat(data));
		case 0x05:
			return complexToFloat(data) + DIMENSION_UNITS[Math.min(data & 0xf, DIMENSION_UNITS.length - 1)];
		case 0x06:
			return complexToFloat(data) * 100 + FRACTION_UNITS[data & 0x1];
		case 0x11:
			return String.format("0x%08x", data);
		case 0x12:
			return data != 0 ? "true" : "false";
		case 0x1c:
		case 0x1d:
		case 0x1e:
		case 0x1f:
			return String.format("#%08x", data);
		default:
			return String.valueOf(data);
		}
	}
	
	// mantissa in the top 24 bits, radix in bits 4-5 (23p0, 16p7, 8p15, 0p23)
	private static float complexToFloat(int data) {
		final float[] radixMults = { 1.0f / (1 << 8), 1.0f / (1 << 15), 1.0f / (1 << 23), 1.0f / (1L << 31) };
		return (data & 0xffffff00) * radixMults[(data >> 4) & 3];
	}
	
	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
