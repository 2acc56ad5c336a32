package com.mivorio.dev629509.app623843;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a
{
	@Override
	public final void a(f_2 builder)
	{
		// Decode images as ARGB_8888 rather than a lower-quality format.
		builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
	}
}
