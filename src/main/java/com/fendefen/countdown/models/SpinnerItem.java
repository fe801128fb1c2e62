package com.fendefen.countdown.models;

/**
 * A spinner choice: the name it shows and the value it stands for.
 */
public class SpinnerItem {
    public String name;
    public String value;

    public SpinnerItem(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return name;
    }
}
