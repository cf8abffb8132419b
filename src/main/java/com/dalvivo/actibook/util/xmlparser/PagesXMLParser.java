/*
 * Reads a cached page XML file into a list of Page objects, one for each Page element, with its
 * movie, music and page-number attributes. Like the link parser, parse checks the cached file
 * first and replaces it from m_uri when the check fails. It then hands the stream directly to a
 * pull parser, with no ampersand escaping and no reference decoding beyond what the parser itself
 * does. Null means no stream could be opened. A parse or read error stops the loop, and the pages
 * collected up to that point are returned.
 */
package com.dalvivo.actibook.util.xmlparser;

import com.dalvivo.actibook.entity.Page;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.ValidationUtil;
import com.dalvivo.actibook.util.XmlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class
PagesXMLParser extends
        XMLParserTemplate
{
    private String	m_uri;

    /**
     * Stores the remote XML location, which is used only to refetch a cached file that fails the
     * format check.
     */
    public
    PagesXMLParser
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
    @SuppressWarnings( "unchecked" )
    public <E> ArrayList< Page >
    parse
            (
                    String	filePath,
                    String	key,

                    boolean	isDrm
            )
    {
        {
            // A cached file that fails the format check is deleted and downloaded again from
            // m_uri.
            if ( ! XmlUtil.isXmlFormatCorrect( filePath, key, isDrm ) )
            {// XMLの形式が正しくない場合
                // キャッシュディレクトリのファイル削除
                FileCache.deleteFile( filePath );
                // リモートから取得
                FileCache.saveXMLFile( filePath, m_uri, key, isDrm );
            }

            InputStream	is;

            {
                is = FileCache.getInputStream( filePath, key, isDrm );
            }

            if ( is == null )
            {// ストリームを取得できなかった場合
                // A file with no Page elements returns an empty list rather than null, which lets
                // callers tell the two cases apart.
                return null;
            }
            ////////////////////////////////////////////////////////////////////////////////////////////////

            ArrayList< Page >	pages = new ArrayList<>();
            // Because pages is declared outside the try block, any pages added before an exception
            // are kept in the result.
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
                            // Page elements are matched by name wherever they occur in the
                            // document, and all other start tags are skipped.
                            if ( "Page".equals( parser.getName() ) )
                            {
                                // Attributes may appear in any order and none of them ends the
                                // loop early. Unknown attributes are ignored, and a Pageno that
                                // fails isPositiveInteger is stored as page 1 instead of keeping
                                // the Page default.
                                Page		page = new Page();

                                // 各属性分処理を繰り返す
                                for ( int i = 0, num = parser.getAttributeCount(); i < num; ++i )
                                {
                                    String	attributeName = parser.getAttributeName( i );
                                    String	attributeVale = parser.getAttributeValue( i );

                                    // 各属性名にあう処理を分岐
                                    if ( "Movie".equals( attributeName ) )
                                    {
                                        // movie属性のあった場合
                                        page.setMovie( parser.getAttributeValue( i ) );
                                    }
                                    else if ( "Music".equals( attributeName ) )
                                    {
                                        // music属性のあった場合
                                        page.setMusic( attributeVale );
                                    }
                                    else if ( "Pageno".equals( attributeName ) )
                                    {
                                        // pageno属性のあった場合
                                        page.setPageNo( ValidationUtil.isPositiveInteger( attributeVale ) ? Integer.parseInt( attributeVale ) : 1 );
                                    }
                                }
                                // 各属性情報が設定されたインスタンスを追加
                                pages.add( page );
                            }
                            break;

                        case XmlPullParser.END_TAG:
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
                // The stream cannot be null at this point because the null case returns earlier,
                // so this check only guards the close call.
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

            // The list may be empty, or partial if a parse or read error interrupted the loop.
            return pages;
        }
    }
}
