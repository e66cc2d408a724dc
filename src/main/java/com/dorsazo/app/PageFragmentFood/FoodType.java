package com.dorsazo.app.PageFragmentFood;

//餐廳類別 enum 檔
public enum FoodType {
    /**
     * Each constant carries a fixed code from getValue(), so reordering the constants leaves the
     * codes unchanged.
     */
    RESTAURANT(1), COFFEE(2), FOOD_COURT(3), VEGAN(4);

    private int value = 0;

    //建構子，必須為 private 或 default
    private FoodType(int value) {
        this.value = value;
    }

    //一般方法
    public int getValue() {
        return value;
    }

}
