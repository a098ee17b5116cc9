/*
 * Starts MyFirebaseInstanceIDService with the instance-id event and expects exactly one local
 * "RegistrationSuccess" broadcast, whose token matches FirebaseInstanceId.getToken(). getToken
 * keeps the token in preferences once made, so reading it afterwards returns the same value.
 */
package com.renvirix.ShreeKrishnaRingtones;

import static com.renvirix.ShreeKrishnaRingtones.AppTestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.renvirix.ShreeKrishnaRingtones.services.MyFirebaseInstanceIDService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseInstanceIDServiceTest {

    @Test
    public void tokenRefreshIsRepublishedLocally() {
        List<Intent> received = record("RegistrationSuccess");
        Robolectric.buildService(MyFirebaseInstanceIDService.class,
                new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        idle();
        assertEquals(1, received.size());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), received.get(0).getStringExtra("token"));
    }
}
