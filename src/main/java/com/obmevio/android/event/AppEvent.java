package com.obmevio.android.event;

public interface AppEvent {
    void execute(EventCallback callback);
}
