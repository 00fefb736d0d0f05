/*
 * Displays one FAQ entry, taken from the "faq" parcelable extra, with both question and answer
 * rendered from HTML. The toolbar shows the help title with up navigation. Without the extra, the
 * text views keep their layout defaults.
 */
package com.zensalin.callrecorder;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.zensalin.automaticcallrecorder.R;
import com.zensalin.callrecorder.model.FAQ;

public class HelpDetailActivity extends BaseFragmentActivity {

    private void setHtmlText(TextView textView, String text)
    {
        // API 24 and later use compact mode, which separates block elements with single line
        // breaks; older releases use the one-argument form.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N){
            textView.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT));
        } else {
            textView.setText(Html.fromHtml(text));
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.help);
        }

        FAQ faq = getIntent().getParcelableExtra("faq");

        if (faq!=null)
        {
            TextView questionTextView = findViewById(R.id.question);
            setHtmlText(questionTextView,faq.question);
            TextView answerTextView = findViewById(R.id.answer);
            setHtmlText(answerTextView,faq.answer);
        }
    }
}
