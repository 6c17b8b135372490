package com.sydefen.sydefen.application;

public class Application extends android.app.Application
{
    private static Application app;

    public static Application getApp()
    {
        return app;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        app = this;
    }
}
