/*
 * Parses a city list from an XML stream with Android's pull parser, collecting the trimmed text of
 * each city element in document order. The stream is closed whatever happens. A parse or read
 * error is printed and ends the loop early, so the caller gets whatever was collected before the
 * failure.
 */
package com.gardadex.app.jiajianbao.utils;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 读取城市列表 res/raw/city.xml。
 * <p>
 * 文件格式（UTF-8）：根元素 cities，每个城市一个 city 元素，内容为城市名，按文件中的顺序读出：
 * <pre>
 * &lt;?xml version="1.0" encoding="utf-8"?&gt;
 * &lt;cities&gt;
 *     &lt;city&gt;北京市&lt;/city&gt;
 *     &lt;city&gt;上海市&lt;/city&gt;
 * &lt;/cities&gt;
 * </pre>
 */
public class XMLUtils {

    /**
     * 读取所有 city 元素的文本（去掉首尾空白，空的跳过），读完后关闭输入流
     * @param is city.xml 的输入流
     * @return 城市名列表；文件有误时返回出错前已读到的城市
     */
    public static List<String> readXML(InputStream is) {
        List<String> cities = new ArrayList<String>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(is, "UTF-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Matching on the tag name alone collects city elements at any depth, not only
                // those directly under cities.
                if (eventType == XmlPullParser.START_TAG && "city".equals(parser.getName())) {
                    // nextText() consumes through the matching end tag, so the next() below moves
                    // past it; a city element with child elements makes it throw.
                    String name = parser.nextText().trim();
                    if (name.length() > 0) {
                        cities.add(name);
                    }
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return cities;
    }
}
