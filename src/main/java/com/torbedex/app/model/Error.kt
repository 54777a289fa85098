/*
 * Contract for any type that exposes a read-only ErrorBean.
 */
package com.torbedex.app.model

interface Error {
     val errorBean : ErrorBean
}
