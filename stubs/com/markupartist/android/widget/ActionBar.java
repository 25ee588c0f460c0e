/*
 * Stand-in for the ActionBar widget of an outside library that no registry serves: a title, a
 * progress bar and a button per added action, whose click runs that action.
 */
package com.markupartist.android.widget;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ActionBar extends LinearLayout {

    private TextView titulo;
    private ProgressBar progreso;

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        titulo = new TextView(context);
        titulo.setSingleLine(true);
        titulo.setEllipsize(TextUtils.TruncateAt.END);
        addView(titulo, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        progreso = new ProgressBar(context);
        progreso.setVisibility(View.GONE);
        addView(progreso);
    }

    public void setTitle(CharSequence title) {
        titulo.setText(title);
    }

    public void setProgressBarVisibility(int visibility) {
        progreso.setVisibility(visibility);
    }

    public void addAction(final Action action) {
        ImageButton boton = new ImageButton(getContext());
        boton.setImageResource(action.getDrawable());
        boton.setPadding(6, 6, 6, 6);
        boton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                action.performAction(view);
            }
        });
        // Each button is added directly after the title and progress bar, so actions sit at
        // children 2 onward; the library's bar holds them in a nested actions layout.
        addView(boton);
    }

    public interface Action {
        int getDrawable();

        void performAction(View view);
    }

    public static abstract class AbstractAction implements Action {
        private final int drawable;

        public AbstractAction(int drawable) {
            this.drawable = drawable;
        }

        public int getDrawable() {
            return drawable;
        }
    }

    public static class IntentAction extends AbstractAction {
        private final Context context;
        private final Intent intent;

        public IntentAction(Context context, Intent intent, int drawable) {
            super(drawable);
            this.context = context;
            this.intent = intent;
        }

        public void performAction(View view) {
            context.startActivity(intent);
        }
    }
}
