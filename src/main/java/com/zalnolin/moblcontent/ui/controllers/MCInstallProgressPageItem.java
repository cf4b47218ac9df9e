package com.zalnolin.moblcontent.ui.controllers;

public final class MCInstallProgressPageItem {
    public Integer imageRes;
    public String text;
}
