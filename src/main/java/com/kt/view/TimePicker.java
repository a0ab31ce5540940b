package com.kt.view;

//排程編輯時起始時間選擇器的記憶值：{時, 分, 分鐘間隔}
public class TimePicker {
    public static int[] Picker1 = { 0, 0, 5 };
}
