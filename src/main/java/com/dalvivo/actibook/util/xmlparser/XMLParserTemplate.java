package com.dalvivo.actibook.util.xmlparser;

import android.util.Log;
import android.util.Xml;

import com.dalvivo.actibook.util.FileCache;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

/**
 * XMLPullParserを使用してXMLファイルをパースするテンプレートクラス
 *
 */
public abstract class
XMLParserTemplate
{
	protected String	xmlName;

	/**
	 * Group 1 holds either "x" plus hex digits or decimal digits. Matching ignores case, so
	 * "&#X41;" is accepted.
	 */
	private static final Pattern NCR_PATTERN = Pattern.compile( "&#(x([0-9a-f]+)|([0-9]+));", Pattern.CASE_INSENSITIVE );
	private static boolean isHex( final String capture )
	{
		final char c = capture.charAt( 0 );
		return ( 'x' == c || 'X' == c );
	}

	/**
	 * Parse numeric character reference.
	 *
	 * @param str text that may contain numeric character references
	 * @return the text with each reference replaced by its character
	 */
	public static String ncr( final String str )
	{
		final StringBuffer sb = new StringBuffer();
		final Matcher m = NCR_PATTERN.matcher( str );
		while ( m.find() )
		{
			final String capture = m.group( 1 );
			final boolean hex = isHex( capture );
			// A number past int range makes parseInt throw NumberFormatException, which this
			// method does not catch.
			final int n = hex ? Integer.parseInt( capture.substring( 1 ), 16 ) : Integer.parseInt( capture, 10 );
			// Only the low 16 bits are kept: "&#x41;" and "&#65601;" (0x10041) both give 'A', and
			// "&#65536;" gives '?'.
			final String replace = Character.toString( ( n & 0xFFFF ) != 0 ? (char)( n & 0xFFFF ) : '?' );
			m.appendReplacement( sb, Matcher.quoteReplacement( replace ) );
		}
		m.appendTail( sb );
		return ( sb.toString() );
	}

	public XmlPullParser
	getParser
		(
			String	filePath,
			String	key,

			boolean	isDrm
		)
	{
		// XmlPullParserオブジェクト取得
		XmlPullParser parser = Xml.newPullParser();
		try
		{
			// XmlPullParserオブジェクトにXMLデータをセット
			parser.setInput( FileCache.getInputStream( filePath, key, isDrm ), "UTF-8" );
		}
		catch ( Exception e )
		{
			Log.d( "debug", "parserの生成に失敗しました。" );
			e.printStackTrace();
		}
		// The parser is returned even when setting its input failed; the failure is only logged.
		return parser;
	}

	public static String inputStreamToString( InputStream is ) throws IOException
	{
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
	    StringBuffer sb = new StringBuffer();
	    String line = null;
	    while ((line = reader.readLine()) != null)
	    {
	        // Lines are rejoined with "\n", so CRLF endings become LF, and non-empty input always
	        // ends with a newline.
	        sb.append(line).append("\n");
	    }
	    return sb.toString();
	}

	protected abstract <E> ArrayList<?>
	parse
		(
			String	filePath,
			String	key,

			boolean	isDrm
		);
}
