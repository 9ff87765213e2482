/*
 * Inflates the language screen and keeps a reference to its RecyclerView in rv.
 */
package com.selreren.ws;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

public class LanguageActivity extends AppCompatActivity {

    private RecyclerView rv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);
        initView();
    }

    private void initView(){
        // rv stays null until onCreate has called setContentView and then initView, so it can only
        // be used after that.
        rv = findViewById(R.id.rv);
    }
}
