/*
 * Feeds an expandable list in which each group is an FAQ category and each child is a question,
 * all read from string-array resources in the constructor. Group order follows faq_categories. The
 * first three categories are mapped to the phone call, video/audio and crash question arrays,
 * keyed by their text. Answers are never shown as children; getFaq pairs a question with the
 * answer at the same index. Question text is rendered as HTML.
 */
package com.zensalin.callrecorder.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.zensalin.automaticcallrecorder.R;
import com.zensalin.callrecorder.model.FAQ;

import java.util.HashMap;

public class FaqAdapter extends BaseExpandableListAdapter {

    private Context context;
    private String[] categories;
    private String[] phoneCallQuestions;
    private String[] phoneCallAnswers;
    private String[] videoAudioQuestions;

    private String[] videoAudioAnswers;
    private String[] crashQuestions;
    private String[] crashAnswers;
    private HashMap<String, String[]> questionsByCategory;

    public FaqAdapter(Context context) {
        this.context = context;
        questionsByCategory = new HashMap<>();
        // faq_categories must hold at least three entries or the puts below throw. A fourth
        // category would get no map entry, so getChildrenCount would fail on it. Two categories
        // with identical text share one key, so the later put wins for both groups.
        categories = context.getResources().getStringArray(R.array.faq_categories);
        crashQuestions = context.getResources().getStringArray(R.array.faq_questions_crash);
        phoneCallQuestions = context.getResources().getStringArray(R.array.faq_questions_phone_call);
        videoAudioQuestions = context.getResources().getStringArray(R.array.faq_questions_video_audio);


        questionsByCategory.put(categories[0], phoneCallQuestions);
        questionsByCategory.put(categories[1], videoAudioQuestions);
        questionsByCategory.put(categories[2], crashQuestions);

        crashAnswers = context.getResources().getStringArray(R.array.faq_answers_crash);
        // getFaq reads answers with the question's index, so each answer array must be at least as
        // long as its question array.
        phoneCallAnswers = context.getResources().getStringArray(R.array.faq_answers_phone_call);
        videoAudioAnswers = context.getResources().getStringArray(R.array.faq_answers_video_audio);
    }

    @SuppressWarnings("deprecation")
    private void setHtmlText(TextView tv, String txt) {
        // The flags overload of Html.fromHtml exists from Android N. COMPACT mode separates block
        // elements with single line breaks. Older versions use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tv.setText(Html.fromHtml(txt, Html.FROM_HTML_MODE_COMPACT));
        } else {
            tv.setText(Html.fromHtml(txt));
        }
    }

    /**
     * Category indexes follow the group order: 0 phone call, 1 video/audio, 2 crash. Any other
     * index returns null, and a dataIndex past either array throws ArrayIndexOutOfBoundsException.
     */
    public FAQ getFaq(int categoryIndex, int dataIndex) {
        switch (categoryIndex) {
            case 0:
                return new FAQ(phoneCallQuestions[dataIndex], phoneCallAnswers[dataIndex]);
            case 1:
                return new FAQ(videoAudioQuestions[dataIndex], videoAudioAnswers[dataIndex]);
            case 2:
                return new FAQ(crashQuestions[dataIndex], crashAnswers[dataIndex]);
            default:
                return null;
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Goes through the category text to the map built in the constructor. For example, group 1
        // and child 2 give the third video/audio question.
        return this.questionsByCategory.get(this.categories[groupPosition])[childPosititon];
    }

    @Override
    public long getChildId(int groupPosition, int childPosititon) {
        // Child ids are plain positions and repeat across groups, which fits hasStableIds
        // returning false.
        return childPosititon;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {

        final String childText = (String) getChild(groupPosition, childPosition);

        // Inflated only when nothing is recycled and with no parent, so root layout parameters
        // from the XML are ignored. The text is set on every call.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.faq_item, null);
        }

        TextView txtQuestionView = convertView
                .findViewById(R.id.txt_question);
        setHtmlText(txtQuestionView, childText);
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this.questionsByCategory.get(this.categories[groupPosition]).length;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.categories[groupPosition];
    }

    @Override
    public int getGroupCount() {
        return this.categories.length;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.faq_group, null);
        }

        TextView lblListHeader = convertView
                .findViewById(R.id.lblListHeader);
        // Bold is applied on every bind, so a recycled header always gets it.
        lblListHeader.setTypeface(null, Typeface.BOLD);
        lblListHeader.setText(headerTitle);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
