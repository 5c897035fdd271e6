package it.selvitro.customer.api

/** Vedi [LossyListSerializer]. */
internal object LossyRigheCorsa : LossyListSerializer<RigaCorsa>(RigaCorsa.serializer())
