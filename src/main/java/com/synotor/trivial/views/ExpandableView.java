/*
 * Shows one duel as a header row, with both players' totals and the category icon, above a list of
 * per-question score rows that expands and collapses by animating its height. initView fills the
 * header, builds the rows and sets the list height to 0, so each row starts collapsed. Header
 * clicks go to the listener with the current expanded state and the position. doExpand animates
 * the list between 0 and the static totalHeight, which is measured once from the first question
 * row and shared by every instance.
 */
package com.synotor.trivial.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synotor.trivial.R;
import com.synotor.trivial.classes.App;
import com.synotor.trivial.interfaces.IGroupClickListener;
import com.synotor.trivial.objetos.DuelObj;
import com.synotor.trivial.objetos.ParseUser;
import com.synotor.trivial.utils.GameManager;
import com.synotor.trivial.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExpandableView extends LinearLayout {

    /**
     * Animates a view's layout height linearly from baseHeight to targetHeight by rewriting its
     * LayoutParams on each frame and requesting layout.
     */
    private static class ExpandAnimation extends Animation {

        private View view = null;

        private int baseHeight = 0;

        private int delta = 0;

        private ExpandAnimation(View vv, int baseHeight, int targetHeight) {

            this.baseHeight = baseHeight;
            // delta may be negative, which gives a collapse; e.g. base 240 and target 0 give delta
            // -240.
            this.delta = targetHeight - baseHeight;
            this.view = vv;
            // The start height is applied as soon as the animation is built, so the view sits at
            // it from construction on, not only from the first frame.
            view.getLayoutParams().height = baseHeight;
            view.requestLayout();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            final int val;
            // Below t = 1 the product is truncated, e.g. base 0, delta 240, t 0.5 gives 120; at
            // the end the exact target is used so truncation cannot leave it a pixel short.
            if (interpolatedTime < 1.0f) {
                val = baseHeight + (int) (delta * interpolatedTime);
            } else {
                val = baseHeight + delta;
            }
            view.getLayoutParams().height = val;
            view.requestLayout();
        }
    }

    /**
     * Container of the question rows; it is assigned in initView, so doExpand needs initView to
     * have run first.
     */
    LinearLayout ll_view_to_expand;
    /**
     * True between the animation's start and end callbacks; header clicks are dropped while it is
     * set.
     */
    boolean isAnimating = false;
    public boolean isExpanded = false;

    @SuppressLint("NewApi")
    public ExpandableView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public ExpandableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ExpandableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableView(Context context) {
        super(context);
    }

    private IGroupClickListener _listener;

    /**
     * Expanded height in pixels of the question list, shared by all instances; it stays -1 until
     * buildQuestionView measures a row, and is only measured while it is -1.
     */
    public static int totalHeight = -1;

    /**
     * Looks up its children by id, so the layout holding them must already be inflated inside this
     * view. The local player (_selfId) goes in the first column and the opponent in the second. A
     * side with no entry under its label in duel.values shows the forfeit text when timeDidEnd is
     * true and "-" otherwise.
     */
    public void initView(final DuelObj duel, final int _selfId, final IGroupClickListener listener, final int position, final boolean timeDidEnd) {

        _listener = listener;
        View root = findViewById(R.id.tr_expandable_root);
        root.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isAnimating) { // ignore clicks while animating
                    _listener.onGroupClick(ExpandableView.this, isExpanded, position);
                }
            }
        });

        ImageButton btn_game_category = (ImageButton) findViewById(R.id.btn_game_category);
        TextView txt_result_p1 = (TextView) findViewById(R.id.txt_result_p1);
        TextView txt_result_p2 = (TextView) findViewById(R.id.txt_result_p2);
        ll_view_to_expand = (LinearLayout) findViewById(R.id.ll_view_to_expand);

        btn_game_category.setClickable(false);

        // Who is who?
        final ParseUser player1 = _selfId == duel.player1.playerID ? duel.player1 : duel.player2;
        // player1 and player2 here mean self and opponent, not the duel's own player1 and player2;
        // the labels name the matching keys in duel.values.
        final ParseUser player2 = _selfId != duel.player1.playerID ? duel.player1 : duel.player2;
        final String player1Label = _selfId == duel.player1.playerID ? "player1" : "player2";
        final String player2Label = _selfId != duel.player1.playerID ? "player1" : "player2";

        // Final points
        txt_result_p1.setText(duel.values.has(player1Label) ? "" + player1.gameScore : timeDidEnd ? App.getMyString(R.string.game_forfeit) : "-");
        txt_result_p2.setText(duel.values.has(player2Label) ? "" + player2.gameScore : timeDidEnd ? App.getMyString(R.string.game_forfeit) : "-");

        // Category
        final int category = getCategory(duel);
        btn_game_category.setBackgroundResource(GameManager.getBackgroundForCategory(category));
        final int imageResId = GameManager.getImageForCategory(category);
        btn_game_category.setImageResource(imageResId);

        // Questions
        final int bgId = GameManager.getBackgroundForCategory(category);

        buildQuestionList(duel, bgId, _selfId, ll_view_to_expand);

        ll_view_to_expand.getLayoutParams().height = 0;
    }

    /**
     * Clearing first lets a reused view be filled again without duplicate rows. Each player's
     * scores are a JSON object keyed by the question id as a string; a missing object makes that
     * side show "-" in every row. An exception stops building but keeps the rows already added.
     */
    private void buildQuestionList(final DuelObj duel, final int bgId, final int _selfId, final LinearLayout ll) {

        ll.removeAllViews();
        try {
            final String player1Label = _selfId == duel.player1.playerID ? "player1" : "player2";
            final String player2Label = _selfId != duel.player1.playerID ? "player1" : "player2";

            JSONObject values = duel.values;
            final JSONArray questionsIds = values.getJSONArray("questions");
            final JSONObject questionScores1 = values.has(player1Label) ? values.getJSONObject(player1Label) : null;
            final JSONObject questionScores2 = values.has(player2Label) ? values.getJSONObject(player2Label) : null;

            for (int i = 0; i < questionsIds.length(); i++) {

                final View questionView = buildQuestionView(i, bgId, ll, questionsIds, questionScores1, questionScores2);
                ll.addView(questionView);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns null on any failure. A question absent from a player's score object shows "-".
     */
    private View buildQuestionView(final int i, final int bgId, final LinearLayout ll, final JSONArray questionsIds, final JSONObject questionScores1, final JSONObject questionScores2) {
        try {
            final int questionId = questionsIds.getInt(i);
            final View result = LayoutInflater.from(App.getContext()).inflate(R.layout.item_question_summary, ll, false);

            final TextView txt_result_p1 = (TextView) result.findViewById(R.id.txt_result_p1);
            txt_result_p1.setText(questionScores1 != null ? questionScores1.optString("" + questionId, "-") : "-");

            final TextView txt_result_p2 = (TextView) result.findViewById(R.id.txt_result_p2);
            txt_result_p2.setText(questionScores2 != null ? questionScores2.optString("" + questionId, "-") : "-");

            final Button btn_question_number = (Button) result.findViewById(R.id.btn_question_number);
            btn_question_number.setBackgroundResource(bgId);
            btn_question_number.setText("" + (i + 1));

            // The first row built by any instance is measured at the list width and multiplied by
            // the question count, e.g. a 48 px row and 5 questions give 240 px. It then recurses
            // once; the second call sees totalHeight set and returns a newly inflated row.
            if (totalHeight == -1) {
                Point point = Utils.measureView(getContext(), ll.getWidth(), result);
                totalHeight = point.y * questionsIds.length();
                return buildQuestionView(i, bgId, ll, questionsIds, questionScores1, questionScores2); // after we measured the view
            }

            return result;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns -1 when duel is null or when "category" is missing or is not an integer string.
     */
    private int getCategory(DuelObj duel) {
        int category = -1;
        try {
            if (duel != null) {
                category = Integer.parseInt(duel.values.getString("category"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return category;
    }

    /**
     * Only a repeated expand is ignored. The new state is recorded before the animation, so
     * isExpanded shows the target while it plays. Any running animation is cleared, and the new
     * one starts from 0 or totalHeight, not from the current height.
     */
    public void doExpand(final boolean expand) {

        if (expand && isExpanded) {
            return; // already expanded
        }

        isExpanded = expand;

        clearAnimation();
        final int baseH = expand ? 0 : totalHeight;
        final int targetH = expand ? totalHeight : 0; // here you specify target height

        ExpandAnimation ani = new ExpandAnimation(ll_view_to_expand, baseH, targetH);
        ani.setDuration(1000);
        ani.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                isAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isAnimating = false;
                invalidate();
                requestLayout();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        startAnimation(ani);
    }
}
