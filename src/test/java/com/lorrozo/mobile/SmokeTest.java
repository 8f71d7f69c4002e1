package com.lorrozo.mobile;

import static org.junit.Assert.*;

import org.junit.Test;

public class SmokeTest extends AppTest {
    @Test
    public void signsIn() throws Exception {
        assertNull(signIn("alice", "alice1", null).getError());
        assertEquals("alice", data().getActiveUser().getUsername());
    }
}
