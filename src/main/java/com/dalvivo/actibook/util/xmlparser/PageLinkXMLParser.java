/*
 * Reads a cached link XML file into a list of PageLink objects, one for each Link element, with
 * its page number, title, URL, kind, position, size and auto flag. parse first checks the cached
 * file and, if the check fails, replaces it through FileCache using the location held in m_uri. It
 * then reads the whole file into memory, escapes every ampersand, and feeds the result to a pull
 * parser. The Title, URL and Auto values pass through the inherited ncr to turn character
 * references back into characters. A parse or number error ends the loop early, but the links read
 * so far are still returned.
 */
package com.dalvivo.actibook.util.xmlparser;

import com.dalvivo.actibook.entity.PageLink;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.ValidationUtil;
import com.dalvivo.actibook.util.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * PageLink(外部リンク)情報をXMLから取得する
 *
 */
public class
PageLinkXMLParser extends
        XMLParserTemplate
{
    // リモートのXMLパス
    private String m_uri;

    /**
     * Stores the remote XML location, which parse uses only when the cached file fails its format
     * check.
     */
    public
    PageLinkXMLParser
            (
                    String uri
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

    /**
     * A new URI affects only later refetches; a cached file that passes the format check is read
     * without it.
     */
    public void
    setUri
            (
                    String uri
            )
    {
        m_uri = uri;
    }

    @Override
    @SuppressWarnings( "unchecked" )
    public <E> ArrayList< PageLink >
    parse
            (
                    String filePath,
                    String key,

                    boolean isDrm
            )
    {
        {
            // If the cached file fails the format check, it is deleted and fetched again from
            // m_uri before it is read.
            if ( ! XmlUtil.isXmlFormatCorrect( filePath, key, isDrm ) )
            {// XMLの形式が正しくない場合
                // キャッシュディレクトリのファイル削除
                FileCache.deleteFile( filePath );
                // リモートから取得
                FileCache.saveXMLFile( filePath, m_uri, key, isDrm );
            }

            // After the escaping step this variable holds the in-memory copy, which is the stream
            // the parser reads and the finally block closes.
            InputStream is;

            {
                is = FileCache.getInputStream( filePath, key, isDrm );
            }

            if ( is == null )
            {// ストリームを取得できなかった場合
                // Null means no stream could be opened, whereas a readable file with no Link
                // elements yields an empty list.
                return null;
            }
            ////////////////////////////////////////////////////////////////////////////////////////////////


            // 文字列置換
            {
                // The whole file is held as one String so the ampersand escape can be applied
                // before any parsing starts.
                String buf = XmlUtil.inputStreamToString( is );
                // Every ampersand is escaped before parsing so that bare ones, such as those in
                // URL query strings, do not stop the XML parse. Existing references survive as
                // plain text: "&#65;" becomes "&#38;#65;", which the parser returns as "&#65;" for
                // ncr() to decode.
                buf = buf.replaceAll( "&", "&#38;" );
                is = new ByteArrayInputStream( buf.getBytes() );
            }



            // The list is created before the try block so links added before an exception are
            // still returned at the end.
            ArrayList< PageLink > pageLinks = new ArrayList< PageLink >();
            try
            {
                // XmlPullParserオブジェクト取得
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = factory.newPullParser();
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

                        // Link elements are matched by name at any depth in the document, and all
                        // other tags are ignored.
                        case XmlPullParser.START_TAG:
                            if ( "Link".equals( parser.getName() ) )
                            {
                                // A field that no attribute sets keeps the value given by the
                                // PageLink constructor.
                                PageLink pageLink = new PageLink();
                                // 属性分ループ（数値属性の値が不正な場合は残りの属性を処理しない）
                                for ( int i = 0, num = parser.getAttributeCount(); i < num; ++i )
                                {
                                    String attributeName = parser.getAttributeName( i );
                                    String attributeValue = parser.getAttributeValue( i );

                                    // 任意の属性名にあうかで処理分け
                                    if ( "Page".equals( attributeName ) )
                                    {
                                        if ( ValidationUtil.isNatureNumber( attributeValue ) )
                                        {
                                            // A value that passes the check but is too large for
                                            // an int makes parseInt throw NumberFormatException,
                                            // which is caught below and ends the whole parse.
                                            pageLink.setPageNo( Integer.parseInt( attributeValue ) );
                                        }
                                        else
                                        {
                                            // This break leaves only the attribute loop, and the
                                            // link is still added with the attributes read so far,
                                            // so attribute order decides what survives. For
                                            // example, Page="x" followed by Title="T" leaves the
                                            // title unset, while the reverse order keeps it.
                                            break;
                                        }
                                    }
                                    else if ( "Title".equals( attributeName ) )
                                    {
                                        // The earlier escape and ncr undo each other here:
                                        // Title="A&#38;B" is stored as "A&#38;#38;B", the parser
                                        // returns "A&#38;B", and ncr gives "A&B" before the
                                        // illegal-character replacement.
                                        pageLink.setTitle( XmlUtil.replaceXmlIllegalCharacters( ncr( attributeValue ) ) );
                                    }
                                    else if ( "URL".equals( attributeName ) )
                                    {
                                        // The URL is decoded the same way as the title, then
                                        // cleaned by a separate XmlUtil routine meant for link
                                        // URLs.
                                        pageLink.setUrl( XmlUtil.replaceLinkURLXMLCharacters( ncr( attributeValue ) ) );
                                    }
                                    else if ( "Kind".equals( attributeName ) )
                                    {// kind属性のある時
                                        if ( ValidationUtil.isNatureNumber( attributeValue ) )
                                        {
                                            pageLink.setKind( Integer.parseInt( attributeValue ) );
                                        }
                                        else
                                        {
                                            break;
                                        }
                                    }
                                    else if ( "X".equals( attributeName ) )
                                    {// x属性のある時
                                        // X, Y, W and H are checked as real numbers and parsed as
                                        // floats, so fractional values such as "12.5" are
                                        // accepted, unlike Page and Kind.
                                        if ( ValidationUtil.isRealNumber( attributeValue ) )
                                        {
                                            pageLink.setX( Float.parseFloat( attributeValue ) );
                                        }
                                        else
                                        {
                                            break;
                                        }
                                    }
                                    else if ( "Y".equals( attributeName ) )
                                    {// y属性のある時
                                        if ( ValidationUtil.isRealNumber( attributeValue ) )
                                        {
                                            pageLink.setY( Float.parseFloat( attributeValue ) );
                                        }
                                        else
                                        {
                                            break;
                                        }
                                    }
                                    else if ( "W".equals( attributeName ) )
                                    {// w属性のある時
                                        if ( ValidationUtil.isRealNumber( attributeValue ) )
                                        {
                                            pageLink.setW( Float.parseFloat( attributeValue ) );
                                        }
                                        else
                                        {
                                            break;
                                        }
                                    }
                                    else if ( "H".equals( attributeName ) )
                                    {// h属性のある時
                                        if ( ValidationUtil.isRealNumber( attributeValue ) )
                                        {
                                            pageLink.setH( Float.parseFloat( attributeValue ) );
                                        }
                                        else
                                        {
                                            break;
                                        }
                                    }
                                    else if ( "Auto".equals( attributeName ) )
                                    {// Auto属性のある時
                                        // Any "&#38;" still in the value becomes a plain ampersand
                                        // before decoding. Auto is set to true only for "YES" in
                                        // any letter case.
                                        attributeValue = attributeValue.replaceAll( "&#38;", "&" );
                                        pageLink.setAuto( ncr( attributeValue ).equalsIgnoreCase( "YES" ) );
                                    }

                                }
                                // 各属性情報を設定したインスタンスを追加
                                pageLinks.add( pageLink );
                            }
                            // END_TAG needs no handling because each link is complete once its
                            // start tag's attributes have been read.
                            break;

                        case XmlPullParser.END_TAG:
                            break;
                    }
                }
            }
            catch ( XmlPullParserException e )
            {
                // After any of these exceptions the stack trace is printed, and the links
                // collected before the failure are returned.
                e.printStackTrace();
            }
            catch ( NumberFormatException e )
            {
                e.printStackTrace();
            }
            catch ( IOException e )
            {
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    // The earlier null return guarantees a non-null stream here, so no check is
                    // needed before closing it.
                    is.close();
                }
                catch ( IOException e )
                {
                    e.printStackTrace();
                }
            }

            // The list may be empty, or partial if parsing stopped on an exception.
            return pageLinks;
        }
    }
}
