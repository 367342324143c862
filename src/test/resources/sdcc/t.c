struct point { int x; char y; };
struct point pts[3];
unsigned char counter;
char *name;
void (*handler)(void);

int add(int a, int b) {
	int s = a + b;
	return s;
}

void main(void) {
	long total = 0;
	unsigned char i;
	for (i = 0; i < 3; i++) {
		pts[i].x = add(i, counter);
		total += pts[i].x;
	}
	counter = (unsigned char)total;
}
