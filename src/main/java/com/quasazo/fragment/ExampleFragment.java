/*
 * Shows one text view set to the "page_name" string passed in the fragment's arguments.
 * onCreateView reads that string, inflates the layout and looks up the view; onResume copies the
 * string into it, so the text is written again on each resume.
 */
package com.quasazo.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quasazo.app.MainActivity;
import com.quasazo.app.R;
import com.quasazo.common.Debug;

public class ExampleFragment extends Fragment
{
    private View contentView;

    private TextView textViewExample;

    private String pageName;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Debug.LogMessage("ExampleFragment - onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Debug.LogMessage("ExampleFragment - onCreateView");
        // The arguments bundle must be set before the view is created; its "page_name" value is
        // kept here and shown later by initFragment.
        pageName = getArguments().getString("page_name");
        contentView = inflater.inflate( R.layout.fragment_example, container, false );
        initLayout();
        return contentView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Debug.LogMessage("ExampleFragment - onResume");
        initFragment();
    }

    private void initLayout()
    {
        Debug.LogMessage("ExampleFragment - initLayout");
        textViewExample = (TextView)contentView.findViewById(R.id.textViewExample);
    }

    private void initFragment()
    {
        Debug.LogMessage("ExampleFragment - initFragment");
        MainActivity mainActivity = (MainActivity)getActivity();
        // The text is only set while the fragment is attached to a MainActivity.
        if(mainActivity != null)
        {
            textViewExample.setText(pageName);
        }
    }
}
