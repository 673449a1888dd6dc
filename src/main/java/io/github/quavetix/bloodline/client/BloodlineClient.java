/*
 * Registers a global client receiver so that each ScrollPayload received opens a ScrollScreen
 * built from that payload, replacing the current screen.
 */
package io.github.quavetix.bloodline.client;

import io.github.quavetix.bloodline.ScrollPayload;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

public class BloodlineClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        ClientPlayNetworking.registerGlobalReceiver(ScrollPayload.TYPE,
                (payload, context) -> context.client().gui.setScreen(new ScrollScreen(payload)));
    }
}
