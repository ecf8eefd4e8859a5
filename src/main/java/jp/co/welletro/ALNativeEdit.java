/*
 * Creates native text fields over the game layout and keeps the last accepted text of each for the
 * native side to read by integer ID. Two parallel lists are indexed by that ID: _EditTextList
 * holds the view and _InputTextList the accepted text, where a null text marks a free slot. IDs
 * are assigned at once on the caller's thread, while views are built and removed later in tasks
 * posted to _Handler. A watcher on each field accepts deletions and plain additions, but rolls the
 * field back to the last accepted text when it meets certain characters or a trailing newline, the
 * latter also hiding the keyboard.
 */
package jp.co.welletro;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class ALNativeEdit
{
    /**
     * new Handler() binds to the looper of the thread that first initializes this class, so that
     * thread must have a looper.
     */
    public static Handler _Handler = new Handler();

    //EditObject + テキスト置き換え防止のための保存用リスト
    private static List<EditText> _EditTextList = new ArrayList<>();
    private static List<String> _InputTextList = new ArrayList<>();


    /**
     * _EditTextList getter
     * @param id ID of EditText
     * @return _EditTextList[id]
     */
    public static EditText GetEditText(int id) {
        // Returns null while a field's creation is still pending or after it has been released.
        return _EditTextList.get(id);
    }

    public static int GetEditeTextCount() { return _EditTextList.size();}

    /**
     * rootViewゲッター
     * @return ALActivity.GetLayout()
     */
    protected static RelativeLayout GetLayout() {
        return ALActivity.GetLayout();
    }

    /**
     * EditTextを解放する
     * @param id 解放するEditTextのID
     */
    public static void ReleaseTextInput(int id) {
        //解放するEditText.
        final EditText et = _EditTextList.get(id);

        // The slot is freed at once, while the view is removed later on the handler. The next
        // CreateTextInput may reuse this ID before the removal runs. A field whose creation was
        // still posted is made by then, and is taken from the slot.
        _EditTextList.set(id, null);
        _InputTextList.set(id, null);

        _Handler.post(new Runnable() {
            public void run() {
                GetLayout().removeView(et != null ? et : _EditTextList.set(id, null));
            }
        });
    }


    /**
     * EditTextを作成する
     *
     * @param act           アクティビティ
     * @param left_         左端
     * @param top_          上端
     * @param width_        幅
     * @param height_       高さ
     * @param initialString 初期文字列（未使用）
     * @param color         文字色
     * @param dotsize       フォントサイズ（ピクセル）

     * @return 作成したEditTextのID
     */
    public static int CreateTextInput(Activity act,final int left_,final int top_,final int width_, final int height_,final String initialString,
                                              final  int color, final int dotsize)
    {
        int edit_index = -1;

        for(int i = 0; i < _EditTextList.size(); ++i)
        {
            // A slot is free only when its text is null; the view entry is also null while
            // creation is pending, so testing it would hand out a busy slot.
            if(_InputTextList.get(i) == null)
            {
                _EditTextList.set(i, null);
                _InputTextList.set(i, "");
                edit_index = i;
                break;
            }
        }

        if(edit_index == -1)
        {
            _EditTextList.add(null);
            // The text "" marks the new slot as taken before its view exists.
            _InputTextList.add("");
            edit_index = _EditTextList.size() - 1;
        }

        final int editIndex = edit_index;

        _Handler.post(new Runnable() {
            public void run() {

                final EditText editText = new EditText(act);

                _EditTextList.set(editIndex, editText);
                editText.setText("");
                editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dotsize);
                editText.setPadding(0, 0, 0, 0);
                editText.setBackgroundColor(Color.WHITE);
                editText.bringToFront();
                editText.setTextColor(color);
                editText.setFocusable(true);
                editText.setFocusableInTouchMode(true);
                editText.requestFocus();
                // getInputExtras(true) creates the bundle if needed; these keys are passed to the
                // input method.
                Bundle bundle = editText.getInputExtras(true);
                bundle.putBoolean("allowEmoji", false);
                bundle.putBoolean("allowDecoEmoji", false);

                //レイアウト作成
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width_, height_);
                layoutParams.topMargin = top_;
                layoutParams.leftMargin = left_;

                GetLayout().addView(editText, layoutParams);


                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        String comp = s.toString();

                        //等しい場合は何もしない
                        if (_InputTextList.get(editIndex).equals(comp)) return;

                        //サロゲートペア判別用
                        boolean flag = false;
                        // Stops at the first high surrogate, which begins any character outside
                        // the 16-bit range, or at either of the two code units compared below.
                        for(char c : comp.toCharArray()){
                            //念のため　UTF16の範囲内で判別
                            if(Character.MIN_HIGH_SURROGATE <= c && c <= Character.MAX_HIGH_SURROGATE)
                            {
                                System.out.printf( "code[%c] : %s%n", c, Integer.toHexString( c ) );
                                flag = true;
                                break;
                            }else if(0x20AC == c)
                            {
                                System.out.printf( "code[%c] : %s%n", c, Integer.toHexString( c ) );
                                flag = true;
                                break;
                            }else if(0xA3 == c){
                                System.out.printf( "code[%c] : %s%n", c, Integer.toHexString( c ) );
                                flag = true;
                                break;
                            }
                        }

                        //削除した場合はそのまま
                        if (_InputTextList.get(editIndex).length() > comp.length()) {
                            _InputTextList.set(editIndex, comp);
                        }//以下サロゲートペア対応
                        else if (flag) {
                            // Restores the last accepted text and puts the cursor at its end.
                            _EditTextList.get(editIndex).setText(_InputTextList.get(editIndex));
                            _EditTextList.get(editIndex).setSelection(_InputTextList.get(editIndex).length());
                        } else {
                            // Reaching here means the text is longer than or as long as the stored
                            // one and differs from it, so it is not empty. Only a newline at the
                            // end is caught; one typed earlier in the text is accepted.
                            if (comp.charAt(comp.length() - 1) == '\n') {
                                _EditTextList.get(editIndex).setText(_InputTextList.get(editIndex));

                                _EditTextList.get(editIndex).setSelection(_InputTextList.get(editIndex).length());
                                // キーボードを隠す
                                InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(_EditTextList.get(editIndex).getWindowToken(), 0);
                                return;
                            }

                            // Plain additions become the text returned by GetTextInput.
                            _InputTextList.set(editIndex, comp);
                        }
                    }
                });
            }
        });

        return editIndex;
    }


    /**
     * C++側へ渡すための入力文字参照
     * @param index EditTextIndex
     * @return _InputTextList[index]
     */
    public static String GetTextInput(int index){
        // Returns "" until something is accepted and null for a released ID.
        return _InputTextList.get(index);
    }



}
