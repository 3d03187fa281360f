/*
 * One picker image: its file path and selected flag.
 */
package com.sohu.health.util;

public class ImageItem {
	String imagePath = "";
	boolean isSelected = false;	//是否被选取添加
}
