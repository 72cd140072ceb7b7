/*
 * One entry of a menu: its text, an icon string, a color int and an optional click listener. The
 * constructor turns the icon argument, given as a hex code, into the single character with that
 * code. An empty icon becomes an empty string.
 */
package com.synovan.walgo.domain;

import android.text.TextUtils;
import android.view.View;

public class MenuItem {
  private int color;
  private String text;
  private String icon;
  private View.OnClickListener onClickListener;

  private String unescape(String in) {
    int len = in.length();
    StringBuffer out = new StringBuffer(len);
    for (int i = 0; i < len; ) {
      char c = in.charAt(i++);
      if (c == '\\' && i <len) {
        c = in.charAt(i++);
        if (c == 'u') {
          c = (char)Integer.parseInt(in.substring(i, i+4), 16);
          i += 4;
        }
      }
      out.append(c);
    }
    return out.toString();
  }

  public MenuItem(String text, String icon, int color) {
    this.text = text;
    if (TextUtils.isEmpty(icon)) {
      this.icon = "";
    } else {
      this.icon = unescape("\\u"+icon);
    }

    this.color = color;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public String getIcon() {
    return icon;
  }

  public void setIcon(String icon) {
    this.icon = icon;
  }

  public int getColor() {
    return color;
  }

  public void setColor(int color) {
    this.color = color;
  }

  public View.OnClickListener getOnClickListener() {
    return onClickListener;
  }

  public void setOnClickListener(View.OnClickListener onClickListener) {
    this.onClickListener = onClickListener;
  }
}
