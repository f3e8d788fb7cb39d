package com.vallerel.common.entity.dragon;
