/*
 * Plain holder for one danmaku comment; PlayActivity's sendTanmu shows the content as text, parses
 * the color with Color.parseColor and turns the font number into a text size.
 */
package com.nordarex.wfsimope.entity;

/**
 * 一条弹幕：内容，颜色("#aarrggbb")，字号(1小 2中 3大)
 */
public class MessageIo {

	private String content;
	private String color;
	private int font;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public int getFont() {
		return font;
	}

	public void setFont(int font) {
		this.font = font;
	}
}
