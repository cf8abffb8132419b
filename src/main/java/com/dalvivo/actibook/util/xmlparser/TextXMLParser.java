/*
 * Reads a cached text XML file into a list of Text blocks, one for each TS element, with integer
 * X, Y, W and H values and the trimmed text inside the element. parse carries state across parser
 * events: the Text built at a TS start tag, the name of the most recent start tag, and the result
 * list. Text is stored only while that most recent start tag is TS, and each TS end tag adds the
 * current Text to the list. The list is created only at the first TS end tag, so a file with no TS
 * elements returns null, just as a missing stream does.
 */
package com.dalvivo.actibook.util.xmlparser;

import com.dalvivo.actibook.entity.Text;
import com.dalvivo.actibook.util.DebugUtil;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.ValidationUtil;
import com.dalvivo.actibook.util.XmlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * テキスト情報をXMLから取得する
 *
 */
public class
TextXMLParser extends
		XMLParserTemplate
{
	// ログ出力用TAG
	private static final String m_text_tag = "TextXMLParser";

	private String	m_uri;

	public
	TextXMLParser
		(
			String	uri
		)
	{
		m_uri = uri;
	}

	public String
	getUri
		(
		)
	{
		return m_uri;
	}

	public void
	setUri
		(
			String	uri
		)
	{
		m_uri = uri;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <E> ArrayList<Text>
	parse
		(
			String	filePath,
			String	key,

			boolean	isDrm
		)
	{
		if ( ! XmlUtil.isXmlFormatCorrect( filePath, key, isDrm ) )
		{// XMLの形式が正しくない場合
			// キャッシュディレクトリのファイル削除
			FileCache.deleteFile( filePath );
			// リモートから取得
			FileCache.saveXMLFile( filePath, m_uri, key, isDrm );
		}

		InputStream			is;
		{
			is = FileCache.getInputStream( filePath, key, isDrm );
		}
		DebugUtil.i( m_text_tag, "cacheFilePath : " + filePath);
		if ( is == null )
		{// ストリームを取得できなかった場合
			DebugUtil.i( m_text_tag, "inputStream == null" );
			return null;
		}

		DebugUtil.i( m_text_tag, "inputStream : " + is.toString() );
		////////////////////////////////////////////////////////////////////////////////////////////////

		Text				text = null;
		// This stays null until the first TS end tag, so a null result does not by itself mean the
		// file was unreadable.
		ArrayList<Text>		texts = null;
		// Holds the most recent start tag name, which the TEXT case uses to decide whether text
		// belongs to the current TS.
		String				nodeName = null;
		try
		{
			// XmlPullParserオブジェクト取得
			XmlPullParserFactory	factory = XmlPullParserFactory.newInstance();
			XmlPullParser	parser = factory.newPullParser();
			parser.setInput( is, "UTF-8" );

			// EOFが返却されるまでループ
			for ( int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next() )
			{
				// 取得した解析イベント別に処理も分岐
				switch ( eventType )
				{
				case XmlPullParser.START_DOCUMENT:
					// 開始時の処理は特にないのでbreak
					break;

				case XmlPullParser.START_TAG:
					nodeName = parser.getName();
					if ( "TS".equals( nodeName ) )
					{
						text = new Text();
						int	num = parser.getAttributeCount();
						for ( int i = 0; i < num; ++i )
						{
							String	attributeName = parser.getAttributeName( i );
							String	attributeVale = parser.getAttributeValue( i );

							if ( "X".equals( attributeName ) )
							{
								// Any value that fails isNatureNumber is stored as 0 rather than
								// causing the element to be skipped.
								text.setX( ValidationUtil.isNatureNumber( attributeVale ) ? Integer.parseInt( attributeVale ) : 0 );
							}
							else if ( "Y".equals( attributeName ) )
							{
								text.setY( ValidationUtil.isNatureNumber( attributeVale ) ? Integer.parseInt( attributeVale ) : 0 );
							}
							else if ( "W".equals( attributeName ) )
							{
								text.setW( ValidationUtil.isNatureNumber( attributeVale ) ? Integer.parseInt( attributeVale ) : 0 );
							}
							else if ( "H".equals( attributeName ) )
							{
								text.setH( ValidationUtil.isNatureNumber( attributeVale ) ? Integer.parseInt( attributeVale ) : 0 );
							}
						}
					}
					break;

				case XmlPullParser.END_TAG:
					if ( "TS".equals( parser.getName() ) )
					{
						if ( texts == null )
						{// 初回の時のみインスタンス化
							texts = new ArrayList<Text>();
						}
						// The Text added here is the same object built at the matching start tag
						// and filled in by the TEXT events in between.
						texts.add( text );
					}
					break;

				case XmlPullParser.TEXT:
					{
						String str = parser.getText();
						// Blankness is tested on the cleaned, trimmed form, so text that is empty
						// after replaceXmlIllegalCharacters is ignored.
						if ( str == null || XmlUtil.replaceXmlIllegalCharacters(str).trim().equals( "" ) )
						{// 空のテキストノードは無視
							break;
						}

						// A later non-blank text event inside the same TS overwrites an earlier
						// one. Text that follows a child element inside TS is skipped, because
						// nodeName then holds the child's name.
						if ( "TS".equals( nodeName ) )
						{
							text.setText( XmlUtil.replaceXmlIllegalCharacters( str ).trim() );
						}
					}
					break;
				}
			}
		}
		catch ( XmlPullParserException e )
		{
			e.printStackTrace();
		}
		catch ( IOException e )
		{
			e.printStackTrace();
		}
		finally
		{
			if ( is != null )
			{
				try
				{
					is.close();
				}
				catch ( IOException e )
				{
					e.printStackTrace();
				}
			}
		}

		// Returns null when no TS element was completed, even if an exception stopped the parse;
		// otherwise the blocks gathered so far.
		return texts;
	}
}
