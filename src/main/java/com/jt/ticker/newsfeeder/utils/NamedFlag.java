package com.jt.ticker.newsfeeder.utils;

public class NamedFlag {

    private String name;
    private boolean checked;

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }
}
