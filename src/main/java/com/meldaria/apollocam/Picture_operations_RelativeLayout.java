/*
 * Scales views that were laid out for a 480x800 reference screen to the actual screen. Each
 * dimension is scaled by its own ratio of real pixels to reference dp. Text size uses the mean of
 * the two ratios. The results are applied as RelativeLayout parameters with up to two anchor
 * rules. Every field is static, so each constructor call overwrites the dimensions and density
 * seen by all instances.
 */
package com.meldaria.apollocam;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Picture_operations_RelativeLayout
{
    private static int Default_widthPixels = 480;
    private static int Default_heightPixels = 800;
    private static int widthPixels = 0;
    private static int heightPixels = 0;
    private static float density = 0;

    /**
     * orientation 0 keeps the 480x800 reference and the given sizes. Any other value swaps both,
     * so the reference becomes 800x480 and wPixels is stored as the height.
     */
    public Picture_operations_RelativeLayout(int wPixels,int hPixels,float density, int orientation)
    {
        if(orientation==0){
            this.Default_widthPixels = 480;
            this.Default_heightPixels = 800;

            this.widthPixels = wPixels;
            this.heightPixels = hPixels;
        }else{
            this.Default_widthPixels = 800;
            this.Default_heightPixels = 480;

            this.widthPixels = hPixels;
            this.heightPixels = wPixels;
        }
        this.density = density;
    }
    public double Judge_Proportion_x()
    {
        // For example, a 1080-pixel-wide screen at density 2.0 gives 1080/(480*2.0) = 1.125. A
        // density of 0 divides by zero and yields infinity.
        return (double)this.widthPixels/(Default_widthPixels*(double)this.density);
    }
    public double Judge_Proportion_y()
    {
        // For example, a 1920-pixel-high screen at density 2.0 gives 1920/(800*2.0) = 1.2.
        return (double)this.heightPixels/(Default_heightPixels*(double)this.density);
    }
    public int Restore_textsize(int source_textsize)
    {
        // With the ratios 1.125 and 1.2 from above, Prop is 1.1625, so a source size of 20 becomes
        // (int)23.25 = 23. The cast truncates rather than rounds.
        double Prop = (Judge_Proportion_x()+Judge_Proportion_y())/2.0;
        return (int)(source_textsize*Prop);
    }
    public void Restore_view(int textsize, int source_width, int source_height, int source_LeftMargin, int source_TopMargin,
                      int source_parent_Rule,int source_child_Rule,int Rule_flag,String title, View target_view)
    {
        double target_LeftMargin = source_LeftMargin*Judge_Proportion_x();
        double target_TopMargin = source_TopMargin*Judge_Proportion_y();

        // A 200x100 source with ratios 1.125 and 1.2 becomes 225x120 after the int casts below
        // truncate.
        double target_width = source_width*Judge_Proportion_x();
        double target_height = source_height*Judge_Proportion_y();

        // Both rules go through check_rule, so callers may pass the short codes 0-3 and 10-13 or a
        // RelativeLayout verb directly.
        source_parent_Rule = check_rule(source_parent_Rule);
        source_child_Rule = check_rule(source_child_Rule);

        if(target_view instanceof Button){
            ((Button) target_view).setTextSize(TypedValue.COMPLEX_UNIT_SP, textsize);
        }
        if(target_view instanceof TextView){
            ((TextView) target_view).setTextSize(TypedValue.COMPLEX_UNIT_SP, textsize);
            if(title!=null)
                ((TextView) target_view).setText(title);
        }
        if(target_view instanceof EditText){
            ((EditText) target_view).setTextSize(TypedValue.COMPLEX_UNIT_SP, textsize);
        }
        if(target_view instanceof CheckBox){
            ((CheckBox) target_view).setTextSize(TypedValue.COMPLEX_UNIT_SP, textsize);
        }
        if(target_view instanceof CheckedTextView){
            ((CheckedTextView) target_view).setTextSize(TypedValue.COMPLEX_UNIT_SP, textsize);
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)target_width,(int)target_height);
        // Both rules use the same anchor id, Rule_flag. These params only take effect when the
        // view's parent is a RelativeLayout.
        layoutParams.addRule(source_parent_Rule, Rule_flag);//参数基准控件ID
        layoutParams.addRule(source_child_Rule, Rule_flag);//参数基准控件ID
        layoutParams.leftMargin = (int)target_LeftMargin;//在这要注意，以左上角为原点
        layoutParams.topMargin = (int)target_TopMargin;

        target_view.setLayoutParams(layoutParams);
    }
    public void Restore_view(int source_width, int source_height, int source_LeftMargin, int source_TopMargin,
                      int source_parent_Rule,int source_child_Rule,int Rule_flag,String title, View target_view)
    {
        double target_LeftMargin = source_LeftMargin*Judge_Proportion_x();
        double target_TopMargin = source_TopMargin*Judge_Proportion_y();

        double target_width = source_width*Judge_Proportion_x();
        double target_height = source_height*Judge_Proportion_y();

        source_parent_Rule = check_rule(source_parent_Rule);
        source_child_Rule = check_rule(source_child_Rule);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)target_width,(int)target_height);
        layoutParams.addRule(source_parent_Rule, Rule_flag);//参数基准控件ID
        layoutParams.addRule(source_child_Rule, Rule_flag);//参数基准控件ID
        layoutParams.leftMargin = (int)target_LeftMargin;
        layoutParams.topMargin = (int)target_TopMargin;

        target_view.setLayoutParams(layoutParams);
    }
    public void Restore_layout(int source_width, int source_height, int source_LeftMargin, int source_TopMargin,
                      int source_parent_Rule, int source_child_Rule,int Rule_flag,ViewGroup target_layout)
    {
        double target_LeftMargin = source_LeftMargin*Judge_Proportion_x();
        double target_TopMargin = source_TopMargin*Judge_Proportion_y();

        double target_width = source_width*Judge_Proportion_x();
        double target_height = source_height*Judge_Proportion_y();

        source_parent_Rule = check_rule(source_parent_Rule);
        source_child_Rule = check_rule(source_child_Rule);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)target_width,(int)target_height);
        layoutParams.addRule(source_parent_Rule, Rule_flag);//参数基准控件ID
        layoutParams.addRule(source_child_Rule, Rule_flag);//参数基准控件ID
        layoutParams.leftMargin = (int)target_LeftMargin;
        layoutParams.topMargin = (int)target_TopMargin;

        target_layout.setLayoutParams(layoutParams);
    }
    // Maps the source rule codes to RelativeLayout rule verbs; other values pass through unchanged
    private int check_rule(int input)
    {
        if(input==0){
            return RelativeLayout.ALIGN_TOP;
        }else if(input==1){
            return RelativeLayout.ALIGN_BOTTOM;
        }else if(input==2){
            return RelativeLayout.ALIGN_LEFT;
        }else if(input==3){
            return RelativeLayout.ALIGN_RIGHT;
        }else if(input==10){
            return RelativeLayout.ABOVE;
        }else if(input==11){
            return RelativeLayout.BELOW;
        }else if(input==12){
            return RelativeLayout.LEFT_OF;
        }else if(input==13){
            return RelativeLayout.RIGHT_OF;
        }
        return input;
    }
}
