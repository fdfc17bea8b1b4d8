/*
 * Shows R.array.home_titles as a plain list. On a tap, it reads the name at the same position in
 * R.array.home_classes, and either runs one of two store-link helpers or starts the activity of
 * that name in this package.
 */
package com.mivorio.dev628627.app651385;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the app's screens and actions, and starts the one tapped.
 */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.home_titles)));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped position indexes home_classes, so that array needs at least as many entries
        // as home_titles, in the same order.
        String name = getResources().getStringArray(R.array.home_classes)[position];
        // The store links are no screens: they open their link themselves.
        if (name.equals("Market124815")) {
            new Market124815().runIntent(this);
        } else if (name.equals("Market124817")) {
            new Market124817().runIntent(this);
        } else {
            // A bare class name such as "Foo" becomes the package name plus ".Foo", and that
            // activity must be declared in the manifest for startActivity to find it.
            startActivity(new Intent().setClassName(this, getPackageName() + "." + name));
        }
    }
}
