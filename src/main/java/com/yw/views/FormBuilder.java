/*
 * Turns a MessageInfo config string into a vertical LinearLayout of input widgets. The config is
 * split on '|' into rows, and each row on '-' into fields. Field 1 picks the widget kind, 2 the
 * hint or label, 3 a width percentage, 4 option lists or the empty-allowed flag, 5 an input
 * subtype, and 6 and 7 the lower and upper bounds. buildForm packs widgets into horizontal rows by
 * summing their widths. For rows of the four known kinds it appends one widget to views and one
 * code to types, in config order. validateRange and isEmptyAllowed check one entry's text against
 * the same row's fields.
 */
package com.yw.views;

import android.app.Activity;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.yw.model.MessageInfo;
import com.yw.yuntrack.R;
import com.yw.yuntrack.adapter.TextListAdapter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class FormBuilder {
  /**
   * Widgets in config order, one per recognised row; empty until buildForm runs.
   */
  public List<View> views;
  public MessageInfo model;
  Activity activity;
  public String[] configRows;
  /**
   * Runs parallel to views: 0 for text fields, 1 for radio groups and spinners, 2 for time fields.
   */
  public List<Integer> types;

  public FormBuilder(Activity activity, MessageInfo model) {
    this.activity = activity;
    this.model = model;
    views = new ArrayList<View>();
    // The escape is needed because split takes a regex, and a bare '|' would match the empty
    // string between every character.
    configRows = model.getConfig().split("\\|");
    types = new ArrayList<Integer>();
  }

  /**
   * Empty input passes only if field 4 is "1". Otherwise, field 5 "2" compares the parsed number
   * and any other subtype compares the character count against field 6 (minimum) and field 7
   * (maximum), where "!" means no bound. Example: row "a-0-Age-50-0-2-1-120" with input "30"
   * checks 1<=30<=120 and returns true; input "200" returns false.
   */
  public boolean validateRange(String text, String input) {
    boolean flag = false;
    String[] args = text.split("-");
    if (TextUtils.isEmpty(input)) {
      if (args[4].equals("1")) { // 1:empty is allowed
        flag = true;
      } else { // otherwise empty is not allowed
        flag = false;
      }
    } else { // not empty
      if (args[5].equals("2")) { // 2:number
        // Integer.valueOf throws NumberFormatException on non-digits or values outside int range,
        // so number rows depend on the widget accepting digits only.
        int temp = Integer.valueOf(input);
        if ((args[6].equals("!") || temp >= Integer.valueOf(args[6]))
            && (args[7].equals("!") || temp <= Integer.valueOf(args[7]))) {
          flag = true;
        } else {
          return false;
        }
      } else { // text
        // Text rows bound the length, so "abc" checks 3 against the limits.
        int temp = input.length();
        if ((args[6].equals("!") || temp >= Integer.valueOf(args[6]))
            && (args[7].equals("!") || temp <= Integer.valueOf(args[7]))) {
          flag = true;
        } else {
          return false;
        }
      }
    }
    return flag;
  }

  /**
   * Applies only the emptiness rule of validateRange: non-empty input always passes, and empty
   * input passes when field 4 is "1".
   */
  public boolean isEmptyAllowed(String text, String input) {
    boolean flag = false;
    String[] args = text.split("-");
    if (TextUtils.isEmpty(input)) {
      if (args[4].equals("1")) { // Allow empty
        flag = true;
      } else {
        flag = false; // not allow empty
      }
    } else { // input
      flag = true;
    }
    return flag;
  }

  public View buildForm() {
    // Full row width in pixels; each item's width is this value times its percentage over 100.
    int max =
        (int) activity.getResources().getDimension(R.dimen.lay_send_sms_lay_line_1_text_edit_max);
    // 保存View的Linearlayout(就是外面包着的那个)
    LinearLayout lin = new LinearLayout(activity);
    lin.setLayoutParams(
        new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    lin.setOrientation(LinearLayout.VERTICAL);
    lin.setGravity(Gravity.CENTER_HORIZONTAL);
    // 保存View的Linearlayout(就是里面包着的那个)
    LinearLayout row = new LinearLayout(activity);
    row.setLayoutParams(
        new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    row.setGravity(Gravity.CENTER);
    row.setOrientation(LinearLayout.HORIZONTAL);
    // 标记当前的单位长度
    int count = 0;
    // 遍历配置并生成View
    for (int i = 0; i < configRows.length; i++) {
      String tem = configRows[i];
      // 最后一个元素如果放不进去就以增加新Linearlayout的方式继续
      // 表单项类型 0:EditText,1:Spinner,2:Picker,99:RadioGroup
      String[] formVal = tem.split("-");
      // Each item costs its percentage plus 5 for margins, and once the running total passes 100
      // the item starts a new row. Example: widths 45 and 45 give totals 50 and 100, which still
      // fit; a third 45 reaches 150, wraps, and restarts the count at 50.
      count += Integer.valueOf(formVal[3]) + 5;
      // Integer arithmetic: with max 600 and 45 percent, width is 270.
      int width = max * Integer.valueOf(formVal[3]) / 100;
      if (formVal[1].equals("0")) {
        // 那个edittext
        EditText temV = new EditText(activity);
        LinearLayout.LayoutParams param = null;
        temV.setBackgroundResource(R.drawable.bg_edit_grey);
        // 构造比例
        param = new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
        // 间距
        param.setMargins(10, 10, 15, 15);
        temV.setLayoutParams(param);
        temV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f);
        temV.setHint(formVal[2]);
        // Subtype 3 masks the text, 2 allows digits, 1 uses the phone keypad; any other value
        // keeps the default text input.
        if (formVal[5].equals("3")) {
          // 限制可输入文本类型
          temV.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else if (formVal[5].equals("2")) {
          // 数字
          temV.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if (formVal[5].equals("1")) {
          // 电话
          temV.setInputType(InputType.TYPE_CLASS_PHONE);
        }
        views.add(temV);
        types.add(0);
        // On overflow the finished row goes into lin and a fresh row starts with this item; the
        // other kinds below repeat the same pattern.
        if (count > 100) {
          // 当前行无法容下
          lin.addView(row);
          count = Integer.valueOf(formVal[3]) + 5;
          row = new LinearLayout(activity);
          row.setLayoutParams(
              new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
          row.setGravity(Gravity.CENTER);
          row.setOrientation(LinearLayout.HORIZONTAL);
          row.addView(temV);
        } else {
          // 把edittext添加到容器
          row.addView(temV);
        }
        // A partly filled final row is attached to lin only here, because rows are otherwise added
        // only on overflow.
        if (i == configRows.length - 1) { // 判断是否已经是最后一个表单项
          lin.addView(row);
        }
      } else if (formVal[1].equals("99")) { // radiobtn
        if (configRows.length > 1) {
          TextView tipV = new TextView(activity);
          tipV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
          tipV.setText(formVal[2]);
        }
        // 那个radiogroup
        RadioGroup temV = new RadioGroup(activity);
        temV.setOrientation(LinearLayout.VERTICAL);
        // Field 4 holds comma-separated labels. Each button's id is its index, so the checked id
        // equals the chosen option's position.
        String[] boxes = formVal[4].split(",");
        for (int m = 0; m < boxes.length; m++) {
          RadioButton btn = new RadioButton(activity);
          btn.setText(boxes[m]);
          btn.setId(m);
          btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f);
          temV.addView(btn);
        }
        // The first option starts checked, as a spinner starts on its first item.
        temV.check(0);
        views.add(temV);
        // Radio groups share code 1 with spinners, so the code alone does not tell them apart.
        types.add(1);
        if (count > 100) {
          // 当前行无法容下
          lin.addView(row);
          count = Integer.valueOf(formVal[3]) + 5;
          row = new LinearLayout(activity);
          row.setLayoutParams(
              new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
          row.setGravity(Gravity.CENTER);
          row.setOrientation(LinearLayout.HORIZONTAL);
          row.addView(temV);
        } else {
          // 把radiogroup添加到容器
          row.addView(temV);
        }
        if (i == configRows.length - 1) { // 判断是否已经是最后一个表单项
          lin.addView(row);
        }
      } else if (formVal[1].equals("1")) { // type为1的情况，那个spinner
        // Spinner options come from field 4, comma-separated, in display order.
        String[] spins = formVal[4].split(",");
        List<String> items = new ArrayList<String>();
        for (int j = 0; j < spins.length; j++) {
          items.add(spins[j]);
        }

        TextListAdapter adapter = new TextListAdapter(activity, items);
        Spinner temV = new Spinner(activity);
        LinearLayout.LayoutParams param = null;
        // 构造比例
        param = new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
        // 间距
        param.setMargins(10, 10, 15, 15);
        temV.setLayoutParams(param);
        temV.setAdapter(adapter);
        views.add(temV);
        types.add(1);
        if (count > 100) {
          lin.addView(row);
          count = Integer.valueOf(formVal[3]) + 5;
          row = new LinearLayout(activity);
          row.setLayoutParams(
              new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
          row.setGravity(Gravity.CENTER);
          row.setOrientation(LinearLayout.HORIZONTAL);
          row.addView(temV);
        } else { // 把spinner添加到容器
          row.addView(temV);
        }
        if (i == configRows.length - 1) { // 判断是否加入本行
          lin.addView(row);
        }
      } else if (formVal[1].equals("2")) { // picker
        LinearLayout.LayoutParams param = null;
        param = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // 间距
        param.setMargins(15, 15, 15, 15);
        TextView tipV = new TextView(activity);
        tipV.setLayoutParams(param);
        tipV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f);
        tipV.setText(formVal[2] + ":");
        // for hour and minute----edittext
        final EditText temV = new EditText(activity);
        temV.setBackgroundResource(R.drawable.bg_edit_grey);
        temV.setLayoutParams(param);
        temV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f);
        temV.setHint(formVal[2]);
        temV.setGravity(Gravity.CENTER);
        temV.setCursorVisible(false);// 禁用光标
        temV.setFocusable(false);// 禁止输入以及获取焦点
        temV.setFocusableInTouchMode(false);
        // Subtype "1" stores hours, minutes and seconds; any other value stores hours and minutes
        // only.
        final boolean withSeconds = formVal[5].equals("1");
        temV.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                EditText input = (EditText) v;
                TimePickerDialog dialog = null;
                // An empty field opens the picker at 00:00:00. Otherwise the current text is split
                // on ':' to preselect the wheels; for example, "07:30" gives hour 7, minute 30,
                // second 0.
                if (TextUtils.isEmpty(input.getText().toString())) {
                  dialog = new TimePickerDialog(activity);
                } else {
                  String[] parts = input.getText().toString().split(":");
                  // 重现上次选项
                  if (withSeconds) {
                    dialog =
                        new TimePickerDialog(
                            activity,
                            Integer.valueOf(parts[0]),
                            Integer.valueOf(parts[1]),
                            Integer.valueOf(parts[2]));
                  } else {
                    dialog =
                        new TimePickerDialog(
                            activity, Integer.valueOf(parts[0]), Integer.valueOf(parts[1]), 0);
                  }
                }
                // Time选择结束后获取最终结果
                dialog.setOnOKClickListener(
                    new TimePickerDialog.TimeListener() {
                      @Override
                      public void onTimeSet(int hour, int min, int sec) {
                        // The "00" pattern pads to two digits, so hour 7 and minute 5 become
                        // "07:05".
                        DecimalFormat df = new DecimalFormat("00");
                        // 根据精度设置时分秒或时分
                        if (withSeconds) {
                          ((EditText) v)
                              .setText(
                                  df.format(hour)
                                      + ":"
                                      + df.format(min)
                                      + ":"
                                      + df.format(sec));
                        } else {
                          ((EditText) v).setText(df.format(hour) + ":" + df.format(min));
                        }
                      }
                    });
                dialog.show();
                // 精度包含秒时显示秒
                if (withSeconds) {
                  dialog.secondWheel.setVisibility(View.VISIBLE);
                }
              }
            });
        views.add(temV);
        types.add(2);
        if (count > 100) {
          lin.addView(row);
          Integer.valueOf(formVal[3]);
          row = new LinearLayout(activity);
          row.setLayoutParams(
              new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
          row.setGravity(Gravity.CENTER);
          row.setOrientation(LinearLayout.HORIZONTAL);
          row.addView(tipV);
          row.addView(temV);
        } else {
          row.addView(tipV);
          row.addView(temV);
        }
        if (i == configRows.length - 1) {
          // 最后一个表单项，加入本行
          lin.addView(row);
        }
        // 时间选择项占满本行
        count = 100;
      }
    }
    // 把消息说明textview添加
    if (!TextUtils.isEmpty(model.getMsg())) {
      TextView tipV = new TextView(activity);
      LinearLayout.LayoutParams param =
          new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
      param.setMargins(15, 5, 15, 5);
      tipV.setLayoutParams(param);
      tipV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f);
      tipV.setText(model.getMsg());
      lin.addView(tipV);
    }
    return lin;
  }
}
