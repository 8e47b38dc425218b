/*
 * Holds one message with a type, a state, a description and a data string, built through the
 * nested Builder. Create the Builder with the type, chain setState, setMessage and setData, then
 * call build. If their setters are not called, state stays 0 and message and data stay null. Both
 * classes are Serializable.
 */
package com.ralmenex.entity;

import java.io.Serializable;

public class BluetoothMessage implements Serializable {
    /**
     * 类型
     * */
    public final int type;
    /**
     * 状态
     * */
    public final int state;
    /**
     * 描述
     * */
    public final String message;
    /**
     *数据
     * */
    public final String data;

    /**
     * Private, so instances come only from Builder.build, which passes the builder itself and has
     * its four values copied into the final fields.
     */
    private BluetoothMessage(Builder builder) {
        this.type = builder.type;
        this.state = builder.state;
        this.message = builder.message;
        this.data = builder.data;
    }


    public static class Builder implements Serializable {
        
        private final int type;

        private int state = 0;
        
        private String message;
        
        private String data;
        
        private int dataLength;

        public Builder(int type) {
            this.type = type;
        }

        public Builder setState(int state) {
            this.state = state;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setData(String data) {
            this.data = data;
            return this;
        }

        public BluetoothMessage build() {
            return new BluetoothMessage(this);
        }
    }
}
