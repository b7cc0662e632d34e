package cn.norbelix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class ConnectionChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Rebroadcasts every connectivity change as "cn.norbelix.network" with the boolean extra
        // "isConnect". getActiveNetworkInfo returns null when there is no active network.
        ConnectivityManager conMannager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = conMannager.getActiveNetworkInfo();
        Intent actionIntent = new Intent("cn.norbelix.network");
        if (activeNetInfo == null) {
            Log.d("tag", "没网");
            actionIntent.putExtra("isConnect", false);
        } else {
            actionIntent.putExtra("isConnect", true);
            Log.d("tag", "有网");
        }
        context.sendBroadcast(actionIntent);
    }
}
