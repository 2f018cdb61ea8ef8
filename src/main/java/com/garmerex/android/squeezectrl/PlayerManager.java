package com.garmerex.android.squeezectrl;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garmerex.android.squeezectrl.server.SqueezeCmd;

import java.util.List;
import java.util.Map;

/**
 * The server's players, each checked while powered on; a tap switches that player's power.
 */
public class PlayerManager extends SubActivity implements AdapterView.OnItemClickListener {
    private List<Map<String, String>> players;
    private ListView list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        players = ServerManager.getPlayerList();
        String[] names = new String[players.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = players.get(i).get("name");
        list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        for (int i = 0; i < names.length; i++)
            list.setItemChecked(i, "1".equals(players.get(i).get("power")));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SqueezeCmd cmd = ServerManager.getSqueezeCmd();
        if (cmd != null)
            cmd.sendRaw(players.get(position).get("id"), "power", list.isItemChecked(position) ? 1 : 0);
    }
}
