package com.garnotia.minecraft.auth.common.service.impl.api;

import org.junit.jupiter.api.Test;
import standin.garnotia.GarnoTiaApiStandIn;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ApiClientTest {

  @Test
  void wrongApiKeyFailsTheCallsWithoutThrowing() {
    GarnoTiaApiStandIn api = GarnoTiaApiStandIn.start(0, "key-1", "guild1");
    try {
      GarnoTiaMinecraftJavaUserAPI good = new GarnoTiaMinecraftJavaUserAPI(api.baseUrl(), "key-1", "http://127.0.0.1:1/");
      GarnoTiaMinecraftJavaUserAPI wrong = new GarnoTiaMinecraftJavaUserAPI(api.baseUrl(), "key-2", "http://127.0.0.1:1/");
      assertTrue(good.testConnection().join());
      assertFalse(wrong.testConnection().join());
      assertNull(wrong.postInvite(UUID.randomUUID()).join());
      assertNull(wrong.postVerify("gm-1").join());
      assertFalse(new GarnoTiaMinecraftJavaUserAPI("http://127.0.0.1:1/", "key-1", "http://127.0.0.1:1/").testConnection().join());
    } finally {
      api.stop();
    }
  }
}
