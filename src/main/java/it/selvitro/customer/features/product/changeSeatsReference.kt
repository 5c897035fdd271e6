package it.selvitro.customer.features.product

/** Reference to the model's [TourRequestModel.changeSeats] member. */
internal fun changeSeatsReference(model: TourRequestModel): (Int) -> Unit = model::changeSeats
