/*
 * Shows the home screen, starting the Chartboost SDK before its lifecycle hook, and opens
 * PlayActivity for the game the user taps.
 */
package com.quavotec.lottopicker.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.chartboost.sdk.Chartboost;
import com.quavotec.lottopicker.R;

public class HomeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Chartboost.startWithAppId(this, "YOUR_CHARTBOOST_APP_ID", "YOUR_CHARTBOOST_APP_SIGNATURE");
        Chartboost.onCreate(this);

        setContentView(R.layout.activity_home);
    }


    public void buttonClickSuperlotto(View v) {
        goToLotto(0);
    }

    public void buttonClickMegamillion(View v)    {
        goToLotto(1);
    }

    public void buttonClickPowerball(View v) {
        goToLotto(2);
    }

    private void goToLotto(int lottoIndex)   {
        Intent intent = new Intent(HomeActivity.this, PlayActivity.class);
        // The index passed under "lottoIndex" matches the ids LottoType uses: 0 is SuperLottoPlus,
        // 1 is Megamillions and 2 is Powerball.
        intent.putExtra("lottoIndex", lottoIndex);
        startActivity(intent);
    }
}
