package com.torvemex.afplib;

import d.i.f.i_2;
import d.i.f.j_2;
import d.i.f.k_2;

import java.lang.reflect.Type;

class BooleanDeserializer implements j_2<Boolean>{

    @Override
    public Boolean deserialize(k_2 json, Type typeOfT, i_2 context) {
        // Any non-zero result of a() gives true; zero gives false.
        return (json.a() != 0);
    }
}
