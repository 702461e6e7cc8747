package com.dalridex.doraemon.ringtones.offline;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: the app's top-level screens by title. A tap opens the screen, loaded by
 * class name, so a screen that isn't in the app does nothing.
 */
public class LauncherActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.launcher_titles)));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            Class<?> screen = Class.forName(getResources().getStringArray(R.array.launcher_classes)[position]);
            ActivityLauncher.launch(this, new Intent(this, screen));
        } catch (ClassNotFoundException ignored) {
        }
    }
}
