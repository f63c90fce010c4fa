/*
 * Robolectric tests of SearchHistoryStore's ordering, size cap and removal. The first test shows
 * that re-adding a word moves it to the front and that only three words are kept: after a, b, c,
 * a, d, the oldest remaining word, b, is dropped. The second checks that removing a word that ends
 * another word ("apple" in "pineapple") leaves the longer word whole.
 */
package com.telmemex.assistant.mobile.market.search;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SearchHistoryStoreTest {

    @Test
    public void keepsTheThreeNewestWordsNewestFirst() {
        SearchHistoryStore store = new SearchHistoryStore(RuntimeEnvironment.getApplication());
        store.addWord("a");
        store.addWord("b");
        store.addWord("c");
        store.addWord("a");
        store.addWord("d");
        assertEquals(Arrays.asList("d", "a", "c"), store.getHistory());
        store.removeWord("a");
        assertEquals(Arrays.asList("d", "c"), store.getHistory());
    }

    @Test
    public void aWordThatEndsAnotherLeavesTheOtherWhole() {
        SearchHistoryStore store = new SearchHistoryStore(RuntimeEnvironment.getApplication());
        store.addWord("pineapple");
        store.addWord("apple");
        assertEquals(Arrays.asList("apple", "pineapple"), store.getHistory());
        store.removeWord("apple");
        assertEquals(Arrays.asList("pineapple"), store.getHistory());
    }
}
