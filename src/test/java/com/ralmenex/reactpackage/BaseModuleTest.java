/*
 * Checks that parseArray turns a bridge array of maps into a HashMap array and a bridge array of
 * arrays into an ArrayList array, using an anonymous BaseModule whose only override is getName.
 */
package com.ralmenex.reactpackage;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class BaseModuleTest {

    @Test
    public void parseArrayCopiesMapsAndNestedArrays() {
        BaseModule module = new BaseModule(null) {
            @Override
            public String getName() {
                return "Test";
            }
        };
        // The element type of the input decides the result type: maps give HashMap[], while nested
        // arrays give ArrayList[].
        HashMap[] maps = module.parseArray(JavaOnlyArray.of(JavaOnlyMap.of("name", "tea"), JavaOnlyMap.of("name", "rice")));
        assertEquals("rice", maps[1].get("name"));
        ArrayList[] rows = module.parseArray(JavaOnlyArray.of(JavaOnlyArray.of("a", "b")));
        assertEquals(Arrays.asList("a", "b"), rows[0]);
    }
}
