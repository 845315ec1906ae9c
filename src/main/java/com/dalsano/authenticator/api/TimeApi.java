package com.dalsano.authenticator.api;

import a.a.e_2;

import d.c.f;
import d.m;

import okhttp3.ad;

/**
 * TimeSync derives its clock offset from the "date" value of this call's response; the body is not
 * read.
 */
public interface TimeApi {

    @f(a = "/time.jsp")
    e_2<m<ad>> fetchTime();
}
