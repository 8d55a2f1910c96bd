package com.phonepe.intent.sdk.core

import core.InitializationParams
import core.ObjectFactory

/** An object that ObjectFactory initializes after making it, and keeps when it is reusable. */
interface ObjectFactoryInitializationStrategy {
    fun initialize(objectFactory: ObjectFactory, params: InitializationParams?)

    fun isReusable(): Boolean
}
