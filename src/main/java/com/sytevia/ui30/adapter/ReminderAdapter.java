/*
 * Binds a list of Task objects to swipeable reminder rows, picking each row's text colors, icons,
 * visible action indicators and swipe direction from the task's type, state and due date. Each row
 * is a SwipeFrameLayout that shares one swipe callback and carries a view holder in its tag, so
 * recycled rows skip the child lookups. Guide rows take a swipe step from the task payload, and
 * that step chooses how the row looks. Callers set the list through setData, and getView reads it
 * by position.
 */
package com.sytevia.ui30.adapter;

import android.graphics.Typeface;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytevia.customcontrols.SwipeFrameLayout;
import com.sytevia.gear.R;
import com.sytevia.task.Task;

import java.util.List;

/**
 * Rows are rebuilt from tasks on every getView call, so every visual property a branch depends on
 * is set again there, or a recycled row would keep the look of the task it showed before.
 */
public class ReminderAdapter extends BaseAdapter {

    /**
     * Owned by the caller and read by position in getView; when null, getCount reports 0, so
     * getView is not reached.
     */
    List<Task> tasks;
    FragmentActivity activity;
    /**
     * Handed to every row created in createItemLayout, so one callback receives the swipes from
     * all rows.
     */
    SwipeFrameLayout.OnSwipeCallback swipeCallback;


    /**
     * Negative task types mark the special rows; any other type, including
     * TASK_TYPE_COMPLETED_REMINDERS, is drawn by the final branch of getView as an ordinary
     * reminder.
     */
    final public static int TASK_TYPE_GUIDE = -1;
    final public static int TASK_TYPE_ADD_REMINDER = -2;
    final public static int TASK_TYPE_COMPLETED_REMINDERS = -3;

    /**
     * Values read from a guide task's "step" payload entry; getView styles steps 0 to 2 and has no
     * branch for TASK_SWIPE_STEP_FINISHED.
     */
    final public static int TASK_SWIPE_STEP0 = 0;
    final public static int TASK_SWIPE_STEP1 = 1;
    final public static int TASK_SWIPE_STEP2 = 2;
    final public static int TASK_SWIPE_STEP_FINISHED = 3;

    /**
     * Resolved once in the constructor so that binding a row does not look up resources again.
     */
    int colorGreen;
    int colorBlue;
    int colorGrayDark;
    int colorGrayLight;

    /**
     * The activity supplies both the resource colors and the layout inflater used later in
     * createItemLayout.
     */
    public ReminderAdapter(FragmentActivity activity, SwipeFrameLayout.OnSwipeCallback callback) {

        this.activity = activity;
        this.swipeCallback = callback;

        colorGreen = activity.getResources().getColor(R.color.edo_green);
        colorBlue = activity.getResources().getColor(R.color.edo_blue);
        colorGrayDark = activity.getResources().getColor(R.color.edo_gray_dark_text);
        colorGrayLight = activity.getResources().getColor(R.color.edo_gray_light_text);

    }

    /**
     * Stores the list reference only; the list view redraws only after notifyDataSetChanged is
     * called.
     */
    public void setData(List<Task> tasks){
        this.tasks = tasks;
    }

    public List<Task> getData() {
        return this.tasks;
    }


    @Override
     public int getCount() {
        return tasks == null? 0:tasks.size();
    }

     /**
      * Returns null for every position, so callers must take the task from getData() by position.
      */
     public Object getItem(int position) {
        return null;
    }

     public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates a row with no parent, attaches the shared swipe callback and caches each child view
     * in a ReminderPlaceHolder stored as the plain tag, which getView then casts back.
     */
    private SwipeFrameLayout createItemLayout(){

        SwipeFrameLayout contentView = (SwipeFrameLayout) activity.getLayoutInflater().inflate(R.layout.item_reminder, null);
        contentView.setCallback(swipeCallback);
        ReminderPlaceHolder reminderPlaceHolder = new ReminderPlaceHolder();
        reminderPlaceHolder.type = 0;
        reminderPlaceHolder.txtTitle = (TextView) contentView.findViewById(R.id.item_reminder_title);
        reminderPlaceHolder.subTitle = (TextView) contentView.findViewById(R.id.item_reminder_subtitle);
        reminderPlaceHolder.imgIcon = (ImageView) contentView.findViewById(R.id.item_reminder_icon);
        reminderPlaceHolder.imgRightIcon = contentView.findViewById(R.id.item_reminder_right_arrow);
        reminderPlaceHolder.viewBack = contentView.findViewById(R.id.item_reminder_back);
        reminderPlaceHolder.viewFront = contentView.findViewById(R.id.item_reminder_front);
        reminderPlaceHolder.btnRemove = contentView.findViewById(R.id.item_reminder_remove_btn);
        reminderPlaceHolder.btnComplete = contentView.findViewById(R.id.item_reminder_complete_indicator);
        reminderPlaceHolder.btnCancel = contentView.findViewById(R.id.item_reminder_cancel_indicator);
        contentView.setTag(reminderPlaceHolder);
        return contentView;

    }

	@SuppressWarnings("deprecation")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {


        // Uses the task list directly; a position always lies below getCount, so the list is
        // non-null here.
        final Task task = tasks.get( position );

        SwipeFrameLayout contentView;
        // A null convertView means the list has no row to recycle, so a new one is built together
        // with its holder; otherwise the recycled view is known to come from createItemLayout.
        if( convertView == null ){
            contentView = createItemLayout();
            convertView = contentView;
        }
        else {
            contentView = (SwipeFrameLayout) convertView;
        }
        ReminderPlaceHolder reminderPlaceHolder = (ReminderPlaceHolder) convertView.getTag();

        reminderPlaceHolder.txtTitle.setText( task.title );
        reminderPlaceHolder.subTitle.setText( task.subTitle );

        // Guide rows are italic and hide the subtitle; the later branches reset the typeface to
        // NORMAL so that a recycled guide row does not stay italic.
        if( task.taskType == TASK_TYPE_GUIDE )
        {

            reminderPlaceHolder.txtTitle.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
            reminderPlaceHolder.subTitle.setVisibility(View.GONE);
            reminderPlaceHolder.imgIcon.setVisibility(View.VISIBLE);
            reminderPlaceHolder.imgRightIcon.setVisibility(View.GONE);

            // A missing "step" counts as step 0; a stored value must be an Integer or the cast
            // throws.
            Object stepValue = task.payload.get( "step" );
            int step;
            if( stepValue != null ) {
                step = (Integer) stepValue;
            }
            else {
                step = 0;
            }

            // Step 0 shows a right arrow and the complete indicator and allows only right swipes;
            // step 1 turns green with a check and shows cancel; step 2 shows a left arrow with
            // remove and allows only left swipes.
            if( step == TASK_SWIPE_STEP0 ) {

                reminderPlaceHolder.txtTitle.setTextColor( colorGrayDark );
                reminderPlaceHolder.imgIcon.setImageResource(R.drawable.remindarrow_right);

                reminderPlaceHolder.btnCancel.setVisibility( View.GONE);
                reminderPlaceHolder.btnComplete.setVisibility( View.VISIBLE );
                reminderPlaceHolder.btnRemove.setVisibility( View.GONE );

                contentView.setSwipeMode( SwipeFrameLayout.SWIPE_MODE_RIGHT );

            }
            else if( step == TASK_SWIPE_STEP1  ) {

                reminderPlaceHolder.txtTitle.setTextColor( colorGreen );
                reminderPlaceHolder.imgIcon.setImageResource(R.drawable.check_green);
                reminderPlaceHolder.btnCancel.setVisibility( View.VISIBLE);
                reminderPlaceHolder.btnComplete.setVisibility( View.GONE );
                reminderPlaceHolder.btnRemove.setVisibility( View.GONE );

                contentView.setSwipeMode( SwipeFrameLayout.SWIPE_MODE_RIGHT );
            }
            else if( step == TASK_SWIPE_STEP2 ){
                reminderPlaceHolder.txtTitle.setTextColor( colorGrayDark );
                reminderPlaceHolder.imgIcon.setImageResource(R.drawable.remindarrow_left);
                reminderPlaceHolder.btnCancel.setVisibility( View.GONE);
                reminderPlaceHolder.btnComplete.setVisibility( View.GONE );
                reminderPlaceHolder.btnRemove.setVisibility( View.VISIBLE );

                contentView.setSwipeMode( SwipeFrameLayout.SWIPE_MODE_LEFT );
            }

        }
        else if( task.taskType == TASK_TYPE_ADD_REMINDER )
        {
            // The add-reminder row cannot be swiped and shows only its light gray title and the
            // right arrow icon.
            reminderPlaceHolder.txtTitle.setTextColor( colorGrayLight );
            reminderPlaceHolder.txtTitle.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            reminderPlaceHolder.subTitle.setVisibility(View.GONE);
            reminderPlaceHolder.imgIcon.setVisibility(View.GONE);
            reminderPlaceHolder.imgRightIcon.setVisibility(View.VISIBLE);

            contentView.setSwipeMode( SwipeFrameLayout.SWIPE_MODE_NONE );
        }
        else {

            // Completed tasks turn green with a check icon and show cancel and remove, so either
            // swipe direction has an action.
            if( task.state == Task.TaskCompletedState ){
                reminderPlaceHolder.txtTitle.setTextColor(colorGreen);
                reminderPlaceHolder.txtTitle.setTypeface( Typeface.DEFAULT, Typeface.NORMAL );
                reminderPlaceHolder.subTitle.setTextColor( colorGreen );
                reminderPlaceHolder.subTitle.setVisibility( View.VISIBLE );
                reminderPlaceHolder.imgIcon.setVisibility(View.VISIBLE);
                reminderPlaceHolder.imgRightIcon.setVisibility(View.GONE);
                reminderPlaceHolder.btnCancel.setVisibility( View.VISIBLE);
                reminderPlaceHolder.btnComplete.setVisibility( View.GONE );
                reminderPlaceHolder.btnRemove.setVisibility( View.VISIBLE );
                reminderPlaceHolder.imgIcon.setImageResource(R.drawable.check_green);

                contentView.setSwipeMode( SwipeFrameLayout.SWIPE_MODE_BOTH );
            }
            else {


                // dueDate is compared in seconds, because the current time in milliseconds is
                // divided by 1000. For example, dueDate 1000 against 1000999 ms gives 1000 <=
                // 1000, so the row turns blue as due.
                if( task.dueDate <= System.currentTimeMillis() / 1000 )
                {
                    reminderPlaceHolder.txtTitle.setTextColor(colorBlue);
                    reminderPlaceHolder.subTitle.setTextColor(colorBlue);
                }
                else {
                    reminderPlaceHolder.txtTitle.setTextColor(colorGrayDark);
                    reminderPlaceHolder.subTitle.setTextColor(colorGrayLight);
                }

                // Pending tasks hide both icons and show complete and remove indicators, with
                // swiping allowed both ways.
                reminderPlaceHolder.txtTitle.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                reminderPlaceHolder.subTitle.setVisibility(View.VISIBLE);
                reminderPlaceHolder.imgIcon.setVisibility(View.GONE);
                reminderPlaceHolder.imgRightIcon.setVisibility(View.GONE);
                reminderPlaceHolder.btnCancel.setVisibility(View.GONE);
                reminderPlaceHolder.btnComplete.setVisibility(View.VISIBLE);
                reminderPlaceHolder.btnRemove.setVisibility(View.VISIBLE);

                contentView.setSwipeMode(SwipeFrameLayout.SWIPE_MODE_BOTH);

            }

        }


        // Stores the row index under a keyed tag, apart from the holder kept in the plain tag, so
        // code holding only the row view can find the position it shows.
        convertView.setTag(R.id.position, position);

        return convertView;
    }

}
