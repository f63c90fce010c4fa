package com.telmemex.assistant.mobile.market.util.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.telmemex.assistant.mobile.market.core.ServerActionParser;

import org.junit.Test;

public class UrlBuilderTest {

    @Test
    public void paramsAreReplacedInPlaceAndNamesMatchIgnoringCase() {
        UrlBuilder ub = new UrlBuilder("http://h.example/softs.ashx?act=203&sAct=8&page=1");
        ub.putParam("page", "2");
        ub.putIntParam("iv", 2);
        assertEquals("http://h.example/softs.ashx?act=203&sAct=8&page=2&iv=2", ub.toString());
        // deep links read sAct where the web page code strips sact
        assertEquals(8, ServerActionParser.parseSubAct(ub));
        ub.removeParamIfExists("sact");
        assertFalse(ub.hasParam("sAct"));
        assertEquals(2, ServerActionParser.parseSubAct(ub));
        assertNull(ub.getRawParam("missing"));
    }

    @Test
    public void rawValueStaysEncodedAndParamIsDecoded() {
        UrlBuilder ub = new UrlBuilder("http://h.example/d?resName=%E7%AC%94%E8%AE%B0+app&resId=5&v=x");
        assertEquals("%E7%AC%94%E8%AE%B0+app", ub.getRawParam("resName"));
        assertEquals("笔记 app", ub.getParam("resName"));
        assertEquals(5, ub.getIntParam("resid", -1));
        assertEquals(-1, ub.getIntParam("v", -1));
    }

    @Test
    public void pathsJoinWithOneSlashAndAQueryMergeOverrides() {
        UrlBuilder ub = new UrlBuilder();
        ub.parseUrl("http://h.example");
        ub.appendPath("soft/phone/").appendPath("list.aspx");
        assertEquals("http://h.example/soft/phone/list.aspx", ub.toString());
        ub.putParam("act", "226");
        ub.parseUrlAppend("act=301&pi=1");
        assertEquals("http://h.example/soft/phone/list.aspx?act=301&pi=1", ub.toString());
        assertEquals("", new UrlBuilder("").toString());
    }
}
