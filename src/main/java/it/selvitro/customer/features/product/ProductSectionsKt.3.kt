package it.selvitro.customer.features.product
