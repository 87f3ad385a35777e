package com.obmevio.android.api.response;

public class QuestionCategoryData {
}
