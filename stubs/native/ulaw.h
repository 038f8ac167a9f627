/* G.711 mu-law companding (the standard's segment rule), for the stand-in codecs g711.c and iLBC.c. */

static unsigned char ulaw(int s)
{
	int sign = (s >> 8) & 0x80, exp = 7, m;
	if (sign) s = -s;
	if (s > 32635) s = 32635;
	s += 0x84;
	for (m = 0x4000; (s & m) == 0 && exp > 0; m >>= 1) exp--;
	return ~(sign | (exp << 4) | ((s >> (exp + 3)) & 0x0F));
}

static int unulaw(unsigned char u)
{
	int t;
	u = ~u;
	t = (((u & 0x0F) << 3) + 0x84) << ((u & 0x70) >> 4);
	return (u & 0x80) ? 0x84 - t : t - 0x84;
}
