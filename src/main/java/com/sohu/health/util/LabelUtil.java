/*
 * Builds a display string from a JSON tag array: a fixed label when empty, otherwise the first
 * three tags, each followed by two spaces.
 */
package com.sohu.health.util;

import com.google.gson.JsonArray;

public class LabelUtil {

    public static String parseLabelList(JsonArray tagList) {
        String tags = "";
        if(tagList.size() == 0){
            tags = "健康";
        }
        else {
            for (int j = 0; j < tagList.size() && j < 3; j ++) {
                tags += tagList.get(j).getAsString() + "  ";
            }
        }
        return tags;
    }

}
